// Stand-in for the host application object (its API jar can't be had here). The host's name comes
// from the system property "host.appName" on each call ("FlowJo" when not set), so that one JVM
// can play either host.
package com.treestar.flowjo.application.workspace.manager;

public class FJApplication {
    private static final FJApplication instance = new FJApplication();

    public static FJApplication getInstance() {
        return instance;
    }

    public String getAppName() {
        return System.getProperty("host.appName", "FlowJo");
    }
}
