/*
 * Runs the classifier through the example host after the options have been answered, and checks
 * what comes back in FlowJo and SeqGeq modes. The tests cover gates, the class CSV per event, a
 * threshold, a gated subset, a large sample with a noisy classifier, a missing gene and a restored
 * node. Each run uses a node from ExampleHost.reopen and writes into a fresh folder from the
 * temporary folder rule.
 */
package logic;

import static logic.OptionsTest.OPTIONS;
import static logic.OptionsTest.done;
import static logic.OptionsTest.prompt;
import static logic.OptionsTest.sample;
import static logic.OptionsTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;

import host.ExampleHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The classify run in each mode, its failure, and the node saved and restored
public class RunTest {
    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    // Options answered with OK, in SeqGeq mode after the message that no model site answers
    static ClassyDL options(String appName, List<String[]> rows) throws Exception {
        ClassyDL plugin = new ClassyDL();
        Future<Boolean> answer = prompt(plugin, appName, rows);
        // SeqGeq shows the model site message before the options. Answering in the wrong order
        // would wait 30 seconds and then fail.
        if (appName.equals("SeqGeq")) Dialogs.answer("Message", JOptionPane.OK_OPTION);
        Dialogs.answer(OPTIONS, JOptionPane.OK_OPTION);
        assertTrue(done(answer));
        return plugin;
    }

    ExternalAlgorithmResults run(ClassyDL node, List<String[]> rows) throws Exception {
        return ExampleHost.run(node, ExampleHost.queryElement("sample.csv", rows), rows, work.newFolder());
    }

    static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath());
    }

    @Test
    public void flowJoRunGatesEachCellTypeAndHandsBackTheClassPerEvent() throws Exception {
        List<String[]> rows = sample();
        ClassyDL node = ExampleHost.reopen(options("FlowJo", rows));
        ExternalAlgorithmResults results = run(node, rows);
        // The class column is named CLASS_ followed by the node's run ID.
        String column = "CLASS_" + node.getElement().getString("runID");
        String gates = results.getGatingML();
        // There is one gate per cell type, plus Unknown.
        for (String gate : Arrays.asList("T cell", "B cell", "Monocyte", "NK cell", "Unknown")) {
            assertTrue(gate, gates.contains("gating:id=\"" + gate + "\""));
        }
        assertTrue(gates.contains("data-type:name=\"" + column + "\""));
        // In FlowJo mode the CSV holds the header, then one class per event with no cell ID: T is
        // 1, B is 2, Monocyte is 3 and NK is 4 across the eight sample cells.
        assertEquals(Arrays.asList(column, "1", "1", "2", "2", "3", "3", "4", "4"), lines(results.getCSVFile()));
        // the bundled models are cached in a temporary folder
        assertTrue(saved(node, "modelFile").startsWith(new File(System.getProperty("java.io.tmpdir")).getAbsolutePath()));
    }

    @Test
    public void seqGeqRunKeepsTheCellIdsAndAThresholdMakesAWeakCellUnknown() throws Exception {
        List<String[]> rows = sample();
        // This added cell is expected to reach no cell type's 0.9 threshold, so it ends up as
        // class 0.
        rows.add(new String[] {"Weak_1", "3", "2", "1", "1", "2", "20"});
        ClassyDL node = ExampleHost.reopen(options("SeqGeq", rows));
        List<String> classes = lines(run(node, rows).getCSVFile());
        assertEquals(Arrays.asList("CellId,CLASS_" + node.getElement().getString("runID"), "T_1,1", "T_2,1", "B_1,2", "B_2,2",
                "Mono_1,3", "Mono_2,3", "NK_1,4", "NK_2,4", "Weak_1,0"), classes);
        // The saved confusion matrix file begins with CellType, followed by the four cell types in
        // model order.
        assertEquals("CellType,T cell,B cell,Monocyte,NK cell", lines(new File(saved(node, "confusionMatrixFile"))).get(0));
    }

    @Test
    public void aGatedPopulationsClassesLandOnTheirEventsAndWithoutAPopulationTheGatesStillComeBack() throws Exception {
        List<String[]> rows = sample();
        ClassyDL plugin = options("FlowJo", rows);
        ClassyDL node = ExampleHost.reopen(plugin);
        File export = work.newFile("sample.csv");
        // EventNumberDP counts from 1, so T_1 is event 2 and B_1 is event 4.
        Files.write(export.toPath(), Arrays.asList("CellId,CD3E,MS4A1,CD14,NKG7,CD4(Ab),GAPDH,EventNumberDP",
                "T_1,40,1,0,2,30,20,2", "B_1,1,45,0,0,1,22,4"));
        // The query covers the header plus five cells. Only events 2 and 4 get classes, 1 and 2,
        // and events 1, 3 and 5 get 0.0.
        File csv = node.invokeAlgorithm(ExampleHost.queryElement("sample.csv", rows.subList(0, 6)), export, work.newFolder()).getCSVFile();
        assertEquals(Arrays.asList("CLASS_" + node.getElement().getString("runID"), "0.0", "1", "0.0", "2", "0.0"), lines(csv));

        // This query has no population or parameter children.
        SElement noPopulation = new SElement("ExternalAlgorithmQuery");
        noPopulation.setString("sampleName", "sample.csv");
        noPopulation.setString("numEvents", "5");
        ExternalAlgorithmResults results = ExampleHost.reopen(plugin).invokeAlgorithm(noPopulation, export, work.newFolder());
        assertTrue(results.getGatingML().contains("gating:id=\"T cell\""));
        // The gates still come back, but no class CSV is written.
        assertNull(results.getCSVFile());
    }

    @Test(timeout = 120000)
    public void aLargeSampleWhoseClassifierLogsEachCellToItsErrorStreamStillFinishes() throws Exception {
        List<String[]> rows = sample();
        // Adds 5000 copies of the eight sample cells in turn: cell 0 copies row 1, cell 7 copies
        // row 8, and cell 8 starts again at row 1.
        for (int cell = 0; cell < 5000; cell++) rows.add(rows.get(1 + cell % 8));
        ClassyDL node = ExampleHost.reopen(options("FlowJo", rows));
        // rows includes the header, so one output line per row means a class for every cell.
        assertEquals(rows.size(), lines(run(node, rows).getCSVFile()).size());
    }

    @Test
    public void aSampleWithoutAModelGeneGivesTheErrorAndNoResults() throws Exception {
        List<String[]> rows = OptionsTest.withoutColumn(sample(), "NKG7");
        ClassyDL node = ExampleHost.reopen(options("FlowJo", rows));
        // Runs on a background thread because the failure shows a modal message that the test must
        // answer.
        Future<ExternalAlgorithmResults> results = Dialogs.start(() -> run(node, rows));
        assertEquals("Error in calculating ClassyDL contact Technical Support.", Dialogs.answer("Message", JOptionPane.OK_OPTION));
        // The first get waits for the run; the second returns at once.
        assertNull(results.get(60, TimeUnit.SECONDS).getCSVFile());
        assertNull(results.get().getGatingML());
    }

    @Test
    public void aRestoredNodeIsTheSameAndOnceFinishedDoesNotRunAgain() throws Exception {
        List<String[]> rows = sample();
        ClassyDL plugin = options("SeqGeq", rows);
        SElement element = plugin.getElement();
        new ClassyDL().getName(); // a node added later in the session takes the next run ID
        ClassyDL node = new ClassyDL();
        // The element is restored into a new node. The run ID taken by the node above must not
        // replace the one stored in it.
        node.setElement(element);
        assertEquals(element.toString(), node.getElement().toString());

        run(node, rows);
        ClassyDL finished = ExampleHost.reopen(node);
        // Once the node has finished, promptForOptions returns false without showing a dialog that
        // needs answering.
        assertFalse(finished.promptForOptions(ExampleHost.queryElement("sample.csv", rows), OptionsTest.header(rows)));
        // Running a finished node again writes no CSV.
        assertNull(run(finished, rows).getCSVFile());
    }
}
