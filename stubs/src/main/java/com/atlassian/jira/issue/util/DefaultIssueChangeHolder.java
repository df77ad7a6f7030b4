// Stand-in for Jira's DefaultIssueChangeHolder (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.ArrayList;
import java.util.List;

public class DefaultIssueChangeHolder implements IssueChangeHolder {
    private final List<ChangeItemBean> changeItems = new ArrayList<>();

    public List<ChangeItemBean> getChangeItems() {
        return changeItems;
    }

    @Override
    public void addChangeItem(ChangeItemBean changeItemBean) {
        changeItems.add(changeItemBean);
    }

    public void addChangeItems(List<ChangeItemBean> changeItemBeans) {
        changeItems.addAll(changeItemBeans);
    }
}
