// Stand-in for Jira's Worklog (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.worklog;

public interface Worklog {
}
