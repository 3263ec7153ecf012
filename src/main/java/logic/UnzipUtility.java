/*
 * Streams a zip archive entry by entry and recreates its folders and files under the destination
 * folder.
 */
package logic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipUtility {
    // Extracts every entry of the zip file into the destination folder, sub-folders included
    public void unzip(File zipFile, File destination) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File target = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // The parent folders are created first because an archive may list a file
                    // before its folder entry, or have no folder entry at all.
                    target.getParentFile().mkdirs();
                    // Copies only the current entry, because the zip stream ends at that entry's
                    // last byte; any file already there is overwritten.
                    Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
