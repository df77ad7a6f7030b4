// Stand-in for Jira's IssueSecurityLevelManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.security;

public interface IssueSecurityLevelManager {
}
