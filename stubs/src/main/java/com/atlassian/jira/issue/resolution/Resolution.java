// Stand-in for Jira's Resolution (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.resolution;

import com.atlassian.jira.issue.IssueConstant;

public interface Resolution extends IssueConstant {
}
