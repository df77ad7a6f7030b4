// Stand-in for the Atlassian plug-in framework's ResourceDescriptor (the plug-in's host), written for this project from its callers.
package com.atlassian.plugin.elements;

public class ResourceDescriptor {
    private final String type;
    private final String name;
    private final String location;

    public ResourceDescriptor(String type, String name, String location) {
        this.type = type;
        this.name = name;
        this.location = location;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }
}
