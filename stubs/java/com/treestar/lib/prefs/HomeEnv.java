// Stand-in for the host application's environment helper (its API jar can't be had here).
package com.treestar.lib.prefs;

public class HomeEnv {
    public static boolean isMac() {
        return System.getProperty("os.name").toLowerCase().contains("mac");
    }
}
