// Stand-in for the host application's column container (its API jar can't be had here):
// a vertical Box holding the given components in order.
package com.treestar.lib.gui;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

public class VBox extends Box {
    public VBox(Component... components) {
        super(BoxLayout.Y_AXIS);
        for (Component component : components) add(component);
    }
}
