// Stand-in for the Atlassian plug-in framework's ResourceDescriptor (the plug-in's host), written for this project from its callers.
package com.atlassian.plugin.elements;

public class ResourceDescriptor {
    private final String name;

    public ResourceDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
