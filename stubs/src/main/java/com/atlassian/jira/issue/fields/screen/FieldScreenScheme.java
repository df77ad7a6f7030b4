// Stand-in for Jira's FieldScreenScheme (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.operation.IssueOperation;

public interface FieldScreenScheme {
    FieldScreen getFieldScreen(IssueOperation issueOperation);
}
