// Stand-in for the Atlassian plug-in framework's PluginInformation (the plug-in's host), written for this project from its callers.
package com.atlassian.plugin;

public class PluginInformation {
    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
