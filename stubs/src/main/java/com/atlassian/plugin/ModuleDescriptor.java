// Stand-in for the Atlassian plug-in framework's ModuleDescriptor (the plug-in's host), written for this project from its callers.
package com.atlassian.plugin;

public interface ModuleDescriptor<T> {
    String getCompleteKey();

    String getKey();
}
