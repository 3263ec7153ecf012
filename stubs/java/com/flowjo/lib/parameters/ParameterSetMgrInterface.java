// Stand-in for the host application's parameter manager (its API jar can't be had here):
// the host hands one in through PluginHelper.getParameterSetMgr.
package com.flowjo.lib.parameters;

import java.util.List;

public interface ParameterSetMgrInterface {
    List<String> getParameterNames();
}
