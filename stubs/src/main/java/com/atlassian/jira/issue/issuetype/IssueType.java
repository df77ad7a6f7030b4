// Stand-in for Jira's IssueType (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.issue.IssueConstant;

public interface IssueType extends IssueConstant {
    boolean isSubTask();
}
