// Stand-in for Jira's IssueChangeHolder (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.history.ChangeItemBean;

public interface IssueChangeHolder {
    void addChangeItem(ChangeItemBean changeItemBean);
}
