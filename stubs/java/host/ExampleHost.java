// Stand-in for the desktop application that loads the plug-in (it can't be had here), and the
// start of this project: it plays the host's part and no more. Arguments: a sample CSV (header row,
// first column CellId) and, optionally, the application's name ("FlowJo" when not given; a name
// holding "SeqGeq" picks the other mode).
package host;

import au.com.bytecode.opencsv.CSVReader;
import com.treestar.flowjo.application.workspace.manager.FJApplication;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;
import logic.ClassyDL;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExampleHost {
    public static void main(String[] args) throws IOException {
        if (args.length > 1) System.setProperty("host.appName", args[1]);
        File sample = new File(args[0]);
        List<String[]> rows = readCSV(sample);

        ClassyDL plugin = new ClassyDL();
        System.out.println("Name: " + plugin.getName());
        System.out.println("Version: " + plugin.getVersion());
        System.out.println("Icon loaded: " + (plugin.getIcon() != null));

        SElement query = queryElement(sample.getName(), rows);
        if (!plugin.promptForOptions(query, new ArrayList<>(Arrays.asList(rows.get(0))))) {
            System.out.println("Options cancelled");
            System.exit(0);
        }
        ClassyDL node = reopen(plugin);
        ExternalAlgorithmResults results = run(node, query, rows, Files.createTempDirectory("host").toFile());

        System.out.println("Workspace string: " + results.getWorkspaceString());
        System.out.println("Gating-ML: " + results.getGatingML());
        System.out.println("Error message: " + results.getErrorMessage());
        File csv = results.getCSVFile();
        System.out.println("CSV: " + csv);
        if (csv != null) Files.readAllLines(csv.toPath()).stream().limit(10).forEach(System.out::println);
        System.out.println("Node: " + node.getElement());
        System.exit(0);
    }

    public static List<String[]> readCSV(File file) throws IOException {
        try (CSVReader reader = new CSVReader(new FileReader(file))) {
            return reader.readAll();
        }
    }

    // What the host tells a plug-in of the selected population
    public static SElement queryElement(String sampleName, List<String[]> rows) {
        SElement query = new SElement("ExternalAlgorithmQuery");
        query.setString("sampleName", sampleName);
        query.setString("numEvents", Integer.toString(rows.size() - 1));
        SElement population = new SElement("ExternalPopNode");
        population.setString("path", sampleName + "/All Cells");
        query.addContent(population);
        SElement parameters = new SElement("Parameters");
        for (String name : rows.get(0)) {
            SElement parameter = new SElement("P");
            parameter.setString("name", name);
            parameters.addContent(parameter);
        }
        query.addContent(parameters);
        return query;
    }

    // Saves the node and restores it into a new plug-in, as the host does when it reopens a workspace
    public static ClassyDL reopen(ClassyDL plugin) {
        ClassyDL node = new ClassyDL();
        node.setElement(plugin.getElement());
        return node;
    }

    // Exports the parameters that the plug-in asked for into a new folder and runs the plug-in on them
    public static ExternalAlgorithmResults run(ClassyDL plugin, SElement query, List<String[]> rows, File workFolder) throws IOException {
        boolean seqGeq = FJApplication.getInstance().getAppName().toLowerCase().contains("seqgeq");
        List<String> header = Arrays.asList(rows.get(0));
        File exportFolder = new File(workFolder, "export");
        exportFolder.mkdirs();
        File export = new File(exportFolder, query.getString("sampleName"));
        try (PrintWriter writer = new PrintWriter(export)) {
            for (int r = 0; r < rows.size(); r++) {
                List<String> line = new ArrayList<>();
                for (int c = 0; c < header.size(); c++) {
                    if (plugin.getParameters().contains(header.get(c))) line.add(rows.get(r)[c]);
                }
                if (!seqGeq) line.add(r == 0 ? "EventNumberDP" : Integer.toString(r));
                writer.println(String.join(",", line));
            }
        }
        return plugin.invokeAlgorithm(query, export, workFolder);
    }
}
