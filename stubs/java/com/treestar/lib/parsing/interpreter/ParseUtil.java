// Stand-in for the host application's number parsing (its API jar can't be had here).
package com.treestar.lib.parsing.interpreter;

public class ParseUtil {
    public static double getDouble(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
