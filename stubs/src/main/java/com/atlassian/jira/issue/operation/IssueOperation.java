// Stand-in for Jira's IssueOperation (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.operation;

public interface IssueOperation {
    String getNameKey();
}
