// Stand-in for the Atlassian plug-in framework's PluginAccessor (the plug-in's host), written for this project from its callers.
package com.atlassian.plugin;

public interface PluginAccessor {
    Plugin getPlugin(String key);
}
