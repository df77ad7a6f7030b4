// Stand-in for Jira's PriorityManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.config;

public interface PriorityManager {
}
