/*
 * Walks a folder tree depth-first and gathers its regular files into a list held by the instance.
 */
package logic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Zip {
    /**
     * Kept across calls, so a second generateFileList on the same object adds to the earlier
     * results.
     */
    private final List<File> fileList = new ArrayList<>();

    // Collects the files under the folder
    public List<File> generateFileList(File node) {
        if (node.isFile()) fileList.add(node);
        File[] children = node.listFiles();
        if (children != null) {
            for (File child : children) generateFileList(child);
        }
        return fileList;
    }
}
