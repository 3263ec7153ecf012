// Stand-in for the host application's file reference factory (its API jar can't be had here).
package com.treestar.lib.file;

import java.io.File;
import java.io.IOException;

public class FJFileRefFactory {
    public static FJFileRef make(String path) throws IOException {
        return new FJFileRef(new File(path));
    }
}
