// Stand-in for the host application's combo box (its API jar can't be had here): a plain Swing combo box.
package com.treestar.lib.gui.swing;

import javax.swing.JComboBox;

public class FJComboBox extends JComboBox<Object> {
    public FJComboBox(Object[] items) {
        super(items);
    }
}
