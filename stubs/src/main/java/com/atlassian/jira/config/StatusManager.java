// Stand-in for Jira's StatusManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.Status;

public interface StatusManager {
    Status getStatus(String id);
}
