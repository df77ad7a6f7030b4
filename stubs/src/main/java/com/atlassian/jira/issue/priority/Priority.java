// Stand-in for Jira's Priority (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.priority;

import com.atlassian.jira.issue.IssueConstant;

public interface Priority extends IssueConstant {
}
