// Stand-in for Jira's IssueChangeHolder (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.List;

public interface IssueChangeHolder {
    List<ChangeItemBean> getChangeItems();

    void addChangeItem(ChangeItemBean changeItemBean);

    void addChangeItems(List<ChangeItemBean> changeItemBeans);

    boolean isSubtasksUpdated();

    void setSubtasksUpdated(boolean subtasksUpdated);
}
