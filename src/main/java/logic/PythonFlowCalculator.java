package logic;

import com.treestar.lib.file.FJFileRef;
import com.treestar.lib.file.FJFileRefFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class PythonFlowCalculator {

    // From the event-aligned CSV (EventNumberDP, then the plug-in's columns) writes the plug-in's
    // columns alone, one row per event of the sample, to a CSV named after the sample
    public FJFileRef generateDerivedParameterCSVFile(FJFileRef eventCSVFile, int numEvents, String sampleName, String outputFolder) throws IOException {
        // Strips one trailing .csv, .fcs or .txt: "a.fcs" gives "a", and "a.fcs.txt" gives
        // "a.fcs".
        String baseName = sampleName.replaceAll("\\.(csv|fcs|txt)$", "");
        File outFile = new File(outputFolder, baseName + CLML.CML.CSV_EXTENSION);
        try (BufferedReader reader = new BufferedReader(new FileReader(eventCSVFile.getLocalFile()));
             PrintWriter writer = new PrintWriter(new FileWriter(outFile))) {
            String line = reader.readLine();
            // Row 0 is the header, so at most numEvents + 1 lines are written. Reading stops
            // earlier at the end of the input.
            for (int row = 0; line != null && row <= numEvents; row++, line = reader.readLine()) {
                // Drops the first column: "7,2" becomes "2". A line without a comma is kept whole,
                // because indexOf gives -1 and -1 + 1 is 0.
                writer.println(line.substring(line.indexOf(',') + 1).trim());
            }
        }
        return FJFileRefFactory.make(outFile.getAbsolutePath());
    }
}
