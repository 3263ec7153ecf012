// Stand-in for the host application's string utilities (its API jar can't be had here).
package com.treestar.lib.data;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {
    // A population path, "sample/Lymphocytes/T cells", as its parts
    public static List<String> stringToPath(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts;
    }
}
