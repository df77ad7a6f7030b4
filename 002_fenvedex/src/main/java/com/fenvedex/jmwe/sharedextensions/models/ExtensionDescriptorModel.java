/*
 * Exposes a workflow module descriptor's name, description and combined key as a read-only value,
 * created only through from(). The key joins plugin key and module key with a colon, so plugin key
 * "p" and module key "m" give "p:m".
 */
package com.fenvedex.jmwe.sharedextensions.models;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowModuleDescriptor;

public class ExtensionDescriptorModel {
    private String name;
    private String description;
    private String pluginModuleKey;

    private ExtensionDescriptorModel(String name, String description, String pluginModuleKey) {
        this.name = name;
        this.description = description;
        this.pluginModuleKey = pluginModuleKey;
    }

    public static ExtensionDescriptorModel from(AbstractWorkflowModuleDescriptor<?> descriptor) {
        return new ExtensionDescriptorModel(descriptor.getName(), descriptor.getDescription(),
                descriptor.getPluginKey() + ":" + descriptor.getKey());
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPluginModuleKey() {
        return pluginModuleKey;
    }
}
