// Stand-in for the host application's parameter panel (its API jar can't be had here):
// a multi-select list of the sample's parameters; the stand-in has no parameter sets.
package com.flowjo.lib.parameters;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ParameterSelectionPanel extends JPanel {
    public enum eParameterSelectionMode { WithSetsAndParameters }

    private final List<String> parameters;
    private final JList<String> list;

    // The display options are the host's and change nothing here
    public ParameterSelectionPanel(ParameterSetMgrInterface mgr, eParameterSelectionMode mode, boolean... displayOptions) {
        super(new BorderLayout());
        parameters = new ArrayList<>(mgr.getParameterNames());
        list = new JList<>(parameters.toArray(new String[0]));
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    public List<String> getAllParameters() {
        return parameters;
    }

    public List<String> getParameterSelection() {
        return list.getSelectedValuesList();
    }

    public void setSelectedParameters(List<String> names) {
        list.setSelectedIndices(names.stream().mapToInt(parameters::indexOf).filter(i -> i >= 0).toArray());
    }

    public void deselectAllParameters() {
        list.clearSelection();
    }

    public void deselectAllParameterSets() {
    }
}
