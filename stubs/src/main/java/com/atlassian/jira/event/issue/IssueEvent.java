// Stand-in for Jira's IssueEvent (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.event.issue;

import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

public class IssueEvent extends AbstractEvent {
    private final Issue issue;
    private final ApplicationUser user;
    private final Long eventTypeId;
    private final Comment comment;
    private final Worklog worklog;
    private final GenericValue changeLog;

    public IssueEvent(Issue issue, ApplicationUser user, Comment comment, Worklog worklog, GenericValue changeLog,
                      Map<String, Object> params, Long eventTypeId) {
        // The params map is not kept in this stub, whereas Jira's event stores it and returns it
        // from getParams.
        this.issue = issue;
        this.user = user;
        this.comment = comment;
        this.worklog = worklog;
        this.changeLog = changeLog;
        this.eventTypeId = eventTypeId;
    }

    /** The stand-in's publishers hand the change group and the comment made as params "changeGroup" and "comment". */
    public IssueEvent(Issue issue, Map<String, Object> params, ApplicationUser user, Long eventTypeId) {
        this(issue, user, params.get("comment") instanceof Comment ? (Comment) params.get("comment") : null, null,
                (GenericValue) params.get("changeGroup"), params, eventTypeId);
    }

    public Issue getIssue() {
        return issue;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }

    public Comment getComment() {
        return comment;
    }

    public Worklog getWorklog() {
        return worklog;
    }

    public GenericValue getChangeLog() {
        return changeLog;
    }
}
