// Stand-in for the host application's preferences (its API jar can't be had here):
// the host's plug-in folder, from the system property "host.pluginsFolder" ("" when not set).
package com.treestar;

import com.treestar.lib.fjml.PrefsFJML;

import java.util.Collections;
import java.util.Map;

public class Prefs {
    public static Map<String, Object> getPrefs() {
        return Collections.singletonMap(PrefsFJML.Plugins.folder, System.getProperty("host.pluginsFolder", ""));
    }
}
