// Stand-in for the host application's preferences (its API jar can't be had here):
// none is set here, the plug-in folder included ("").
package com.treestar;

import com.treestar.lib.fjml.PrefsFJML;

import java.util.Collections;
import java.util.Map;

public class Prefs {
    public static Map<String, Object> getPrefs() {
        return Collections.singletonMap(PrefsFJML.Plugins.folder, "");
    }
}
