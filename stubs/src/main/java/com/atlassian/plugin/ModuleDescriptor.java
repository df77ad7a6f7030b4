// Stand-in for the Atlassian plug-in framework's ModuleDescriptor (the plug-in's host), written for this project from its callers.
package com.atlassian.plugin;

import com.atlassian.plugin.elements.ResourceDescriptor;

import java.util.List;
import java.util.Map;

public interface ModuleDescriptor<T> {
    String getCompleteKey();

    String getPluginKey();

    String getKey();

    String getName();

    String getDescription();

    T getModule();

    Plugin getPlugin();

    List<ResourceDescriptor> getResourceDescriptors();

    /** The module's {@code <param name="...">value</param>} elements. */
    Map<String, String> getParams();
}
