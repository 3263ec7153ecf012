package logic;

import java.io.File;
import java.io.IOException;

public class ZipUtils {
    // Extracts the zip file into the folder and returns the folder
    public static File extract(File zipFile, File folder) {
        try {
            new UnzipUtility().unzip(zipFile, folder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return folder;
    }
}
