/*
 * Builds a modal dialog with a label at the top, a titled scrolling list of items in the centre
 * and an OK button at the bottom. The constructor assembles everything in one go. The OK button
 * calls closeDialog, which here only disposes the window, so an override can read the selection
 * first. The list outlives the window, so selectedItems still answers after closing.
 */
package logic;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

// A dialog with a leader text and a scrollable list of items; OK closes it through closeDialog(),
// where a subclass reads selectedItems()
public class ScrollableListSelectionDialog extends JDialog {
    public enum SelectionState { SELECTED }

    private final JList<String> list;

    // flags: 0 in every call, none is defined
    public ScrollableListSelectionDialog(Frame owner, String title, String leaderText, Collection<String> items,
                                          String itemsLabel, SelectionState state, int flags) {
        // Passing true makes the dialog modal, so setVisible(true) blocks its caller until the
        // dialog is disposed.
        super(owner, title, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        list = new JList<>(items.toArray(new String[0]));
        // With SELECTED, every item starts selected; a null state leaves nothing selected.
        if (state == SelectionState.SELECTED) list.setSelectionInterval(0, items.size() - 1);

        JPanel listPanel = new JPanel(new BorderLayout());
        listPanel.setBorder(BorderFactory.createTitledBorder(itemsLabel));
        listPanel.add(new JScrollPane(list), BorderLayout.CENTER);

        JButton ok = new JButton("OK");
        // The listener runs on the event thread, so closeDialog and any override of it run there
        // too.
        ok.addActionListener(e -> closeDialog());

        add(new JLabel(leaderText), BorderLayout.NORTH);
        add(listPanel, BorderLayout.CENTER);
        add(ok, BorderLayout.SOUTH);
    }

    protected void closeDialog() {
        dispose();
    }

    /**
     * Returns the selected strings in list order, or an empty list when nothing is selected.
     */
    public Collection<String> selectedItems() {
        return list.getSelectedValuesList();
    }
}
