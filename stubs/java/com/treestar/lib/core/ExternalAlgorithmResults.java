// Stand-in for the host application's plug-in results (its API jar can't be had here):
// what a plug-in hands back for the host to apply.
package com.treestar.lib.core;

import java.io.File;

public class ExternalAlgorithmResults {
    private String errorMessage;
    private String workspaceString;
    private String gatingML;
    private File csvFile;

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setWorkspaceString(String workspaceString) {
        this.workspaceString = workspaceString;
    }

    public String getWorkspaceString() {
        return workspaceString;
    }

    public void setGatingML(String gatingML) {
        this.gatingML = gatingML;
    }

    public String getGatingML() {
        return gatingML;
    }

    public void setCSVFile(File csvFile) {
        this.csvFile = csvFile;
    }

    public File getCSVFile() {
        return csvFile;
    }
}
