// Stand-in for Jira's Comment (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

public interface Comment {
    Long getId();

    Issue getIssue();

    String getBody();

    ApplicationUser getAuthorApplicationUser();

    Date getCreated();

    String getGroupLevel();

    Long getRoleLevelId();
}
