// Stand-in for Jira's AbstractWorkflowModuleDescriptor (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugin.workflow;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.elements.ResourceDescriptor;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * A workflow-function, -condition or -validator module: its factory (the module) and the runtime class it puts in
 * workflow descriptors. There are no velocity templates here: a declared resource renders the factory's velocity
 * parameters for it as "name=value" lines; an undeclared one renders nothing.
 */
public abstract class AbstractWorkflowModuleDescriptor<T extends WorkflowPluginFactory> implements ModuleDescriptor<T>,
        Comparable<AbstractWorkflowModuleDescriptor<?>> {
    private final Plugin plugin;
    private final String key;
    private final String name;
    private final String description;
    private final Class<?> implementationClass;
    private final Supplier<T> moduleFactory;
    private final List<ResourceDescriptor> resources;
    private final boolean unique;
    private final Map<String, String> params;
    private T module;

    protected AbstractWorkflowModuleDescriptor(Plugin plugin, String key, String name, String description,
                                               Class<?> implementationClass, Supplier<T> moduleFactory,
                                               List<ResourceDescriptor> resources, boolean unique, Map<String, String> params) {
        this.plugin = plugin;
        this.key = key;
        this.name = name;
        this.description = description;
        this.implementationClass = implementationClass;
        this.moduleFactory = moduleFactory;
        this.resources = resources;
        this.unique = unique;
        this.params = params;
    }

    public Class<?> getImplementationClass() {
        return implementationClass;
    }

    public synchronized T getModule() {
        if (module == null) {
            module = moduleFactory.get();
        }
        return module;
    }

    public String getHtml(String resourceName, AbstractDescriptor descriptor) {
        if (resources.stream().noneMatch(resource -> resource.getName().equals(resourceName))) {
            return "";
        }
        Map<String, ?> params = new TreeMap<>(getModule().getVelocityParams(resourceName, descriptor));
        return params.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("\n"));
    }

    /** Modules sort by name, as the workflow editor lists them. */
    @Override
    public int compareTo(AbstractWorkflowModuleDescriptor<?> other) {
        return String.valueOf(name).compareTo(String.valueOf(other.name));
    }

    public boolean isUnique() {
        return unique;
    }

    /**
     * Always true in this stub, unlike Jira, where a module descriptor reports whether its module
     * is currently enabled.
     */
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getCompleteKey() {
        return plugin.getKey() + ":" + key;
    }

    public String getPluginKey() {
        return plugin.getKey();
    }

    @Override
    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public List<ResourceDescriptor> getResourceDescriptors() {
        return resources;
    }
}
