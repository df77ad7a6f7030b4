// Stand-in for Jira's CommentManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface CommentManager {
    List<Comment> getComments(Issue issue);

    Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent);

    Comment create(Issue issue, ApplicationUser author, String body, String groupLevel, Long roleLevelId, Date created,
                   Map<String, JSONObject> commentProperties, boolean dispatchEvent);
}
