// Stand-in for the Atlassian plug-in framework's ContainerManagedPlugin (the plug-in's host), written for this project from its callers.
package com.atlassian.plugin.module;

import com.atlassian.plugin.Plugin;

public interface ContainerManagedPlugin extends Plugin {
    ContainerAccessor getContainerAccessor();
}
