/*
 * Checks the plug-in's identity and its options dialog under both hosts, and provides helpers that
 * ModelsTest and RunTest reuse. prompt picks the host through a system property and calls
 * promptForOptions on a background thread. The test thread then answers the dialogs it shows, and
 * done collects the returned boolean. Settings are read back from the plug-in's element, where
 * each key ends with the run ID.
 */
package logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.gui.swing.FJComboBox;
import com.treestar.lib.xml.SElement;

import host.ExampleHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Test;

// What the host shows of the plug-in, and its options dialog in each mode
public class OptionsTest {
    /**
     * Title of the options dialog, used to find and answer it.
     */
    static final String OPTIONS = "ClassyDL Plugin";

    static List<String[]> sample() throws Exception {
        return ExampleHost.readCSV(new File("stubs/sample.csv"));
    }

    /**
     * Returns a mutable copy of the header row, which is handed over as the parameter names.
     */
    static List<String> header(List<String[]> rows) {
        return new ArrayList<>(Arrays.asList(rows.get(0)));
    }

    static List<String[]> withoutColumn(List<String[]> rows, String name) {
        // Finds the column's index in the header and removes it from every row, header included,
        // so the cells stay aligned. A name that is not in the header gives -1, and remove then
        // throws.
        int column = Arrays.asList(rows.get(0)).indexOf(name);
        List<String[]> kept = new ArrayList<>();
        for (String[] row : rows) {
            List<String> cells = new ArrayList<>(Arrays.asList(row));
            cells.remove(column);
            kept.add(cells.toArray(new String[0]));
        }
        return kept;
    }

    // Opens the options dialog as the host does; the caller answers it
    static Future<Boolean> prompt(ClassyDL plugin, String appName, List<String[]> rows) {
        // FJApplication reads this property on every call, so setting it here picks the host for
        // this prompt and for any later calls in the same JVM.
        System.setProperty("host.appName", appName);
        SElement query = ExampleHost.queryElement("sample.csv", rows);
        return Dialogs.start(() -> plugin.promptForOptions(query, header(rows)));
    }

    // A value that the node saved under its run ID
    static String saved(ClassyDL plugin, String key) {
        SElement element = plugin.getElement();
        // With run ID R, the key selectedModel is read as selectedModelR.
        return element.getString(key + element.getString("runID"));
    }

    static boolean done(Future<Boolean> answer) throws Exception {
        // Waits up to 60 seconds; a timeout throws and fails the test.
        return answer.get(60, TimeUnit.SECONDS);
    }

    @Test
    public void identityIsStableAndTheIconLoads() {
        ClassyDL plugin = new ClassyDL();
        String name = plugin.getName();
        // The name must be the prefix plus four upper-case letters or digits, and a second call
        // must return the same name rather than draw a new one.
        assertTrue(name, name.matches("ClassyDL_ID_[A-Z0-9]{4}"));
        assertEquals(name, plugin.getName());
        assertNotNull(plugin.getIcon());
        assertEquals(ExportFileTypes.CSV_SCALE, plugin.useExportFileType());
    }

    @Test
    public void flowJoOptionsKeepTheModelsGenesAndCancelRunsNothing() throws Exception {
        ClassyDL plugin = new ClassyDL();
        // In FlowJo mode there is no model site message, so the options dialog comes first.
        Future<Boolean> answer = prompt(plugin, "FlowJo", sample());
        JDialog dialog = Dialogs.dialog(OPTIONS);
        FJComboBox models = Dialogs.find(dialog, FJComboBox.class, c -> true);
        JCheckBox normalize = Dialogs.find(dialog, JCheckBox.class, c -> true);
        // Both controls are set in one event-thread step, as a user's clicks would set them.
        Dialogs.onEdt(() -> {
            models.setSelectedItem("PBMC_Markers");
            normalize.setSelected(true);
        });
        Dialogs.answer(OPTIONS, JOptionPane.OK_OPTION);
        assertTrue(done(answer));
        // In FlowJo mode, the parameters are the model's four genes only, with no CellId.
        assertEquals(Arrays.asList("CD3E", "MS4A1", "CD14", "NKG7"), plugin.getParameters());
        assertEquals("PBMC_Markers", saved(plugin, "selectedModel"));
        assertEquals("true", saved(plugin, "normalize"));

        // A fresh plug-in is used so that Cancel is checked on its own; promptForOptions must then
        // return false.
        answer = prompt(new ClassyDL(), "FlowJo", sample());
        Dialogs.answer(OPTIONS, JOptionPane.CANCEL_OPTION);
        assertFalse(done(answer));
    }

    @Test
    public void seqGeqOptionsKeepTheModelsGenesCellIdAndAThresholdPerCellType() throws Exception {
        ClassyDL plugin = new ClassyDL();
        Future<Boolean> answer = prompt(plugin, "SeqGeq", sample());
        // No model site is served in this test
        assertTrue(Dialogs.answer("Message", JOptionPane.OK_OPTION).toString().startsWith("Could not connect"));
        // The defaults are accepted unchanged, so every threshold keeps its starting value.
        Dialogs.answer(OPTIONS, JOptionPane.OK_OPTION);
        assertTrue(done(answer));
        assertEquals(Arrays.asList("CD3E", "MS4A1", "CD14", "NKG7", "CellId"), plugin.getParameters());
        List<String> thresholds = new ArrayList<>();
        // Each Cutoff child pairs a cell type with its threshold. The list is sorted because the
        // order of the children is not what is being checked.
        plugin.getElement().getChild("Cutoff").getChildren().forEach(c -> thresholds.add(c.getString("cut") + "=" + c.getAttribute("val")));
        thresholds.sort(null);
        assertEquals(Arrays.asList("B cell=0.9", "Monocyte=0.9", "NK cell=0.9", "T cell=0.9"), thresholds);

        // Dropping NKG7 leaves the sample one gene short of the model.
        answer = prompt(new ClassyDL(), "SeqGeq", withoutColumn(sample(), "NKG7"));
        Dialogs.answer("Message", JOptionPane.OK_OPTION);
        // The dialog titled TITLE is modal, so its OK is clicked later on the event thread.
        Dialogs.click(Dialogs.dialog("TITLE"), "OK");
        // The button's text counts the missing genes: 1 here, for NKG7.
        assertNotNull(Dialogs.find(Dialogs.dialog(OPTIONS), JButton.class, b -> b.getText().equals("Missing 1 parameters for model")));
        Dialogs.answer(OPTIONS, JOptionPane.CANCEL_OPTION);
        assertFalse(done(answer));
    }
}
