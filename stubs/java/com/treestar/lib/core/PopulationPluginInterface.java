// Stand-in for the host application's population plug-in interface (its API jar can't be had here):
// the calls that the host makes on a plug-in.
package com.treestar.lib.core;

import com.treestar.lib.xml.SElement;

import java.io.File;
import java.util.List;

import javax.swing.Icon;

public interface PopulationPluginInterface {
    String getName();

    String getVersion();

    Icon getIcon();

    List<String> getParameters();

    ExportFileTypes useExportFileType();

    SElement getElement();

    void setElement(SElement element);

    boolean promptForOptions(SElement fcmlQueryElement, List<String> parameterNames);

    ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder);
}
