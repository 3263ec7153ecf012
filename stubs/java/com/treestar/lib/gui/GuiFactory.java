// Stand-in for the host application's GUI helpers (its API jar can't be had here).
package com.treestar.lib.gui;

import java.awt.Dimension;

import javax.swing.JComponent;

public class GuiFactory {
    public static void setSizes(JComponent component, Dimension size) {
        component.setMinimumSize(size);
        component.setPreferredSize(size);
        component.setMaximumSize(size);
    }
}
