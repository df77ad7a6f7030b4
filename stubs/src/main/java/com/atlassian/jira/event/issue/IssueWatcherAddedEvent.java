// Stand-in for Jira's IssueWatcherAddedEvent (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.event.issue;

import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public class IssueWatcherAddedEvent extends AbstractEvent {
    private final Issue issue;
    private final ApplicationUser user;

    public IssueWatcherAddedEvent(Issue issue, ApplicationUser user) {
        this.issue = issue;
        this.user = user;
    }

    public Issue getIssue() {
        return issue;
    }

    public ApplicationUser getApplicationUser() {
        return user;
    }
}
