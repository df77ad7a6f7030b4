// Stand-in for Jira's Field (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields;

public interface Field {
    String getId();

    String getName();
}
