// Stand-in for Jira's IssueUpdateBean (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;

public class IssueUpdateBean {
    private final MutableIssue issue;
    private final Long eventTypeId;
    private final ApplicationUser user;
    private final boolean sendMail;
    private Collection<ChangeItemBean> changeItems = new ArrayList<>();
    private boolean dispatchEvent = true;

    public IssueUpdateBean(MutableIssue issue, Long eventTypeId, ApplicationUser user, boolean sendMail) {
        this.issue = issue;
        this.eventTypeId = eventTypeId;
        this.user = user;
        this.sendMail = sendMail;
    }

    public MutableIssue getIssue() {
        return issue;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }

    public ApplicationUser getApplicationUser() {
        return user;
    }

    public boolean isSendMail() {
        return sendMail;
    }

    public Collection<ChangeItemBean> getChangeItems() {
        return changeItems;
    }

    public void setChangeItems(Collection<ChangeItemBean> changeItems) {
        this.changeItems = changeItems == null ? new ArrayList<>() : changeItems;
    }

    public boolean isDispatchEvent() {
        return dispatchEvent;
    }

    public void setDispatchEvent(boolean dispatchEvent) {
        this.dispatchEvent = dispatchEvent;
    }
}
