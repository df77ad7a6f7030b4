// Stand-in for Jira's ResolutionManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.config;

public interface ResolutionManager {
}
