// Stand-in for the host application's column container (its API jar can't be had here):
// a vertical panel (BoxLayout) holding the given components in order.
package com.treestar.lib.gui;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class VBox extends JPanel {
    public VBox(Component... components) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        for (Component component : components) add(component);
    }
}
