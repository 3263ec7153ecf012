// Stand-in for the host application's panel (its API jar can't be had here): a plain Swing panel.
package com.treestar.lib.gui.panels;

import javax.swing.JPanel;

public class FJPanel extends JPanel {
}
