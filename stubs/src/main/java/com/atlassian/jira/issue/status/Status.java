// Stand-in for Jira's Status (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.IssueConstant;

public interface Status extends IssueConstant {
    SimpleStatus getSimpleStatus();
}
