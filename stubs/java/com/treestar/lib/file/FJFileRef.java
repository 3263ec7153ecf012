// Stand-in for the host application's file reference (its API jar can't be had here).
package com.treestar.lib.file;

import java.io.File;

public class FJFileRef {
    private final File file;

    FJFileRef(File file) {
        this.file = file;
    }

    public File getLocalFile() {
        return file;
    }
}
