// Stand-in for the host application's export type (its API jar can't be had here).
package com.treestar.lib.core;

public enum ExportFileTypes {
    CSV_SCALE
}
