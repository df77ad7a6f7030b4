// Stand-in for the Atlassian plug-in framework's PluginAccessor (the plug-in's host), written for this project from its callers.
package com.atlassian.plugin;

import java.util.Collection;
import java.util.List;

public interface PluginAccessor {
    Plugin getPlugin(String key);

    Collection<Plugin> getEnabledPlugins();

    ModuleDescriptor<?> getPluginModule(String completeKey);

    <D extends ModuleDescriptor<?>> List<D> getActiveModuleDescriptorsByClass(Class<D> descriptorClazz);

    ClassLoader getClassLoader();
}
