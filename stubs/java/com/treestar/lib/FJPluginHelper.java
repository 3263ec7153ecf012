// Stand-in for the host application's plug-in helper (its API jar can't be had here):
// reads what the host put into the query element (see the example host, ExampleHost.queryElement).
package com.treestar.lib;

import com.treestar.lib.xml.SElement;

public class FJPluginHelper {
    public static String getSampleName(SElement queryElement) {
        return queryElement.getString("sampleName");
    }

    public static int getNumTotalEvents(SElement queryElement) {
        return Integer.parseInt(queryElement.getString("numEvents", "0"));
    }
}
