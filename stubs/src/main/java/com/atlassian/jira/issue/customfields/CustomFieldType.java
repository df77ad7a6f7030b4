// Stand-in for Jira's CustomFieldType (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.customfields;

public interface CustomFieldType<T, S> {
    String getKey();

    String getName();
}
