// Stand-in for Jira's ChangeHistoryManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface ChangeHistoryManager {
    List<ChangeHistory> getChangeHistoriesForUser(Issue issue, ApplicationUser user);

    ChangeHistory getChangeHistoryById(Long changeGroupId);

    List<ChangeItemBean> getChangeItemsForField(Issue issue, String fieldName);
}
