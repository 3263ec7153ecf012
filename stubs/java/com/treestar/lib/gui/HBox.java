// Stand-in for the host application's row container (its API jar can't be had here):
// a horizontal panel (BoxLayout) holding the given components in order.
package com.treestar.lib.gui;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class HBox extends JPanel {
    public HBox(Component... components) {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        for (Component component : components) add(component);
    }
}
