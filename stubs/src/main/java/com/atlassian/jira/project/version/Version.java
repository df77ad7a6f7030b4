// Stand-in for Jira's Version (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.project.version;

public interface Version {
    Long getId();

    String getName();

    boolean isArchived();
}
