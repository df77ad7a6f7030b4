// Stand-in for Jira's ProjectTypeKey (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.project.type;

public class ProjectTypeKey {
    private final String key;

    public ProjectTypeKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
