// Stand-in for Jira's WorkflowConditionModuleDescriptor (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugin.workflow;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.elements.ResourceDescriptor;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class WorkflowConditionModuleDescriptor extends AbstractWorkflowModuleDescriptor<WorkflowPluginConditionFactory> {
    public WorkflowConditionModuleDescriptor(Plugin plugin, String key, String name, String description, Class<?> implementationClass,
                                  Supplier<WorkflowPluginConditionFactory> moduleFactory, List<ResourceDescriptor> resources, boolean unique,
                                  Map<String, String> params) {
        super(plugin, key, name, description, implementationClass, moduleFactory, resources, unique, params);
    }
}
