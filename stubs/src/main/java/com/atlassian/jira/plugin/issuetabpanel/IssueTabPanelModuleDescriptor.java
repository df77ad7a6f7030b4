// Stand-in for Jira's IssueTabPanelModuleDescriptor (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.plugin.elements.ResourceDescriptor;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * An issue-tabpanel module: its panel, created once and handed this descriptor. There are no velocity templates here:
 * a declared resource renders the parameters it is given as "name=value" lines; an undeclared one renders nothing.
 */
public class IssueTabPanelModuleDescriptor {
    private final Supplier<IssueTabPanel3> moduleFactory;
    private final List<ResourceDescriptor> resources;
    private IssueTabPanel3 module;

    public IssueTabPanelModuleDescriptor(Supplier<IssueTabPanel3> moduleFactory, List<ResourceDescriptor> resources) {
        this.moduleFactory = moduleFactory;
        this.resources = resources;
    }

    public synchronized IssueTabPanel3 getModule() {
        if (module == null) {
            module = moduleFactory.get();
            module.init(this);
        }
        return module;
    }

    public String getHtml(String resourceName, Map<String, ?> params) {
        if (resources.stream().noneMatch(resource -> resource.getName().equals(resourceName))) {
            return "";
        }
        return new TreeMap<>(params).entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("\n"));
    }
}
