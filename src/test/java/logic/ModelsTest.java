/*
 * Checks the two ways a user adds a model, driving the options dialog on a background host thread
 * while the test thread finds and answers each dialog. The first test builds folders from the
 * bundled zip, one holding only the .h5 file, and picks each through the file chooser. The second
 * serves a copy of the model site over HTTPS and adds a model zip between two cloud loads. Both
 * tests then check the saved settings and classify the sample with a reopened node.
 */
package logic;

import static logic.OptionsTest.OPTIONS;
import static logic.OptionsTest.done;
import static logic.OptionsTest.prompt;
import static logic.OptionsTest.sample;
import static logic.OptionsTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.flowjo.lib.parameters.ParameterSelectionPanel;
import com.sun.net.httpserver.HttpsServer;
import com.treestar.lib.gui.swing.FJComboBox;

import host.ExampleHost;
import host.ModelSite;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Models that the user loads from a folder or from the vendor's model site
public class ModelsTest {
    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    /**
     * Classifies the rows with the node that ExampleHost.reopen returns for the plug-in, writing
     * into a new temporary folder. It returns the result CSV's lines with the header at index 0.
     */
    List<String> classes(ClassyDL plugin, List<String[]> rows) throws Exception {
        ClassyDL node = ExampleHost.reopen(plugin);
        return RunTest.lines(ExampleHost.run(node, ExampleHost.queryElement("sample.csv", rows), rows, work.newFolder()).getCSVFile());
    }

    void chooseFolder(JDialog options, File folder) throws Exception {
        // The button opens a modal file chooser, so the click is queued on the event thread rather
        // than made here, where it would block the test.
        Dialogs.click(options, "Load a Local Model");
        // dialog() polls for up to 30 seconds until the chooser's window is showing.
        JFileChooser chooser = Dialogs.find(Dialogs.dialog("Select a model"), JFileChooser.class, c -> true);
        Dialogs.onEdt(() -> {
            chooser.setSelectedFile(folder);
            chooser.approveSelection();
        });
    }

    @Test
    public void aLocalModelFolderIsCheckedThenItsGenesAreSelectedAndItClassifies() throws Exception {
        File bundled = work.newFolder();
        // The bundled archive supplies a real model, its gene list and its cell type dictionary
        // under models/PBMC_Markers.
        new UnzipUtility().unzip(new File("src/main/resources/modelContainer/models.zip"), bundled);
        File model = new File(bundled, "models/PBMC_Markers");
        File noGeneList = work.newFolder();
        File local = work.newFolder();
        // noGeneList gets only the .h5 file, so choosing that folder must produce the missing gene
        // list message.
        Files.copy(new File(model, "PBMC_Markers.h5").toPath(), new File(noGeneList, "blood.h5").toPath());
        Files.copy(new File(model, "PBMC_Markers.h5").toPath(), new File(local, "blood.h5").toPath());
        // The CSVs take a _v2 suffix, so their base name differs from the .h5 file's, yet the
        // folder is still expected to load.
        Files.copy(new File(model, "PBMC_Markers_genelist.csv").toPath(), new File(local, "blood_v2_genelist.csv").toPath());
        Files.copy(new File(model, "PBMC_Markers_celltype_dict.csv").toPath(), new File(local, "blood_v2_celltype_dict.csv").toPath());

        List<String[]> rows = sample();
        ClassyDL plugin = new ClassyDL();
        Future<Boolean> answer = prompt(plugin, "SeqGeq", rows);
        // In SeqGeq mode the first Message dialog reports that no model site answers; nothing is
        // served in this test.
        Dialogs.answer("Message", JOptionPane.OK_OPTION);
        JDialog options = Dialogs.dialog(OPTIONS);
        chooseFolder(options, noGeneList);
        assertEquals("Did not find a gene list file in the selected directory", Dialogs.answer("Message", JOptionPane.OK_OPTION));
        chooseFolder(options, local);
        ParameterSelectionPanel panel = Dialogs.find(options, ParameterSelectionPanel.class, p -> true);
        List<String> genes = Arrays.asList("CD3E", "MS4A1", "CD14", "NKG7");
        // The genes are selected after the folder loads rather than at once, so the test polls
        // instead of checking once.
        Dialogs.waitFor("the local model's genes selected", () -> panel.getParameterSelection().equals(genes));
        Dialogs.answer(OPTIONS, JOptionPane.OK_OPTION);
        assertTrue(done(answer));

        // The node keeps the absolute path of the chosen .h5 file, not a copy.
        assertEquals(new File(local, "blood.h5").getAbsolutePath(), saved(plugin, "modelFile"));
        assertEquals("T_1,1", classes(plugin, rows).get(1));
    }

    @Test
    public void aCloudModelIsListedOnlyOnceDownloadedThenClassifiesThroughTheAbGene() throws Exception {
        File siteFolder = work.newFolder();
        // Works on a copy so that the model zip can be moved without touching the stub files.
        FileUtils.copyDirectory(new File("stubs/cloud"), siteFolder);
        File zip = new File(siteFolder, "plugins/dl-cell-classifier-model-db/PBMC_AbSeq.zip");
        File notYetOnTheSite = new File(work.getRoot(), zip.getName());
        // With the zip moved away, the first cloud load finds no new model.
        Files.move(zip.toPath(), notYetOnTheSite.toPath());
        HttpsServer site = ModelSite.start(siteFolder);
        try {
            List<String[]> rows = sample();
            ClassyDL plugin = new ClassyDL();
            Future<Boolean> answer = prompt(plugin, "SeqGeq", rows);
            JDialog options = Dialogs.dialog(OPTIONS);
            // The first combo box in the options dialog lists the models.
            FJComboBox models = Dialogs.find(options, FJComboBox.class, c -> true);
            Dialogs.click(options, "Load a Cloud Model");
            Dialogs.click(Dialogs.dialog("Cell Classifier"), "OK");
            // An empty invokeAndWait returns only after the events queued before it have run,
            // including the queued OK click and the download it starts.
            Dialogs.onEdt(() -> { }); // the list's OK downloads on the event thread: wait for it
            // Still one entry, because the site offered nothing new.
            assertEquals(1, models.getItemCount());

            Files.move(notYetOnTheSite.toPath(), zip.toPath());
            Dialogs.click(options, "Load a Cloud Model");
            Dialogs.click(Dialogs.dialog("Cell Classifier"), "OK");
            // The second download is polled for, up to 30 seconds, instead of flushed through the
            // event queue.
            Dialogs.waitFor("the cloud model in the combo box", () -> models.getItemCount() == 2);
            Dialogs.onEdt(() -> models.setSelectedItem("PBMC_AbSeq"));
            Dialogs.answer(OPTIONS, JOptionPane.OK_OPTION);
            assertTrue(done(answer));

            // This model adds the antibody gene CD4(Ab) to the parameters, with CellId kept last.
            assertEquals(Arrays.asList("CD3E", "MS4A1", "CD4(Ab)", "CellId"), plugin.getParameters());
            // With this model, the Mono and NK cells come out as class 0, while T and B get 1 and
            // 2.
            assertEquals(Arrays.asList("CellId,CLASS_" + plugin.getElement().getString("runID"), "T_1,1", "T_2,1", "B_1,2", "B_2,2",
                    "Mono_1,0", "Mono_2,0", "NK_1,0", "NK_2,0"), classes(plugin, rows));
        } finally {
            // Stopped in finally so that a failed assertion still frees the server.
            site.stop(0);
        }
    }
}
