// Stand-in for the host application's plug-in helper (its API jar can't be had here):
// reads what the host put into the query element and hands a cluster CSV to the results.
package com.treestar.lib;

import com.flowjo.lib.parameters.ParameterSetMgrInterface;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PluginHelper {
    public static int getNumTotalEvents(SElement queryElement) {
        return FJPluginHelper.getNumTotalEvents(queryElement);
    }

    public static SElement getExternalPopNodeElement(SElement queryElement) {
        return queryElement.getChild("ExternalPopNode");
    }

    public static ParameterSetMgrInterface getParameterSetMgr(SElement queryElement) {
        SElement parameters = queryElement.getChild("Parameters");
        if (parameters == null) return null;
        List<String> names = new ArrayList<>();
        parameters.getChildren().forEach(p -> names.add(p.getString("name")));
        return () -> names;
    }

    public static void createClusterParameter(ExternalAlgorithmResults results, String name, File csvFile) {
        results.setCSVFile(csvFile);
    }
}
