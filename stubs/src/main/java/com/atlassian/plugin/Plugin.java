// Stand-in for the Atlassian plug-in framework's Plugin (the plug-in's host), written for this project from its callers.
package com.atlassian.plugin;

import java.util.Collection;

public interface Plugin {
    String getKey();

    String getName();

    PluginInformation getPluginInformation();

    Collection<ModuleDescriptor<?>> getModuleDescriptors();

    ModuleDescriptor<?> getModuleDescriptor(String key);
}
