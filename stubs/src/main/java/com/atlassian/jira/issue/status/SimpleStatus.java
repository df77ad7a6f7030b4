// Stand-in for Jira's SimpleStatus (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.status;

public interface SimpleStatus {
    String getName();
}
