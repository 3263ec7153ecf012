// Stand-in for the host application's row container (its API jar can't be had here):
// a horizontal Box holding the given components in order.
package com.treestar.lib.gui;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

public class HBox extends Box {
    public HBox(Component... components) {
        super(BoxLayout.X_AXIS);
        for (Component component : components) add(component);
    }
}
