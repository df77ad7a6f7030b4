// Stand-in for Jira's Project (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.project;

public interface Project {
    String getEmail();
}
