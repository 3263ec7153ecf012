// Stand-in for the host application's preference keys (its API jar can't be had here).
package com.treestar.lib.fjml;

public class PrefsFJML {
    public static class Plugins {
        public static final String folder = "pluginsFolder";
    }
}
