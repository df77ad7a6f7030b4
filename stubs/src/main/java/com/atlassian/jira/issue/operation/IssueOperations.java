// Stand-in for Jira's IssueOperations (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.operation;

public final class IssueOperations {
    public static final IssueOperation CREATE_ISSUE_OPERATION = () -> "admin.issue.operations.create";

    private IssueOperations() {
    }
}
