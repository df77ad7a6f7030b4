// Stand-in for Jira's ProjectRole (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.security.roles;

public interface ProjectRole {
    Long getId();

    String getName();
}
