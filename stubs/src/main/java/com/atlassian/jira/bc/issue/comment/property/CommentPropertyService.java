// Stand-in for Jira's CommentPropertyService (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.bc.issue.comment.property;

import com.atlassian.jira.entity.property.EntityPropertyService;

public interface CommentPropertyService extends EntityPropertyService<com.atlassian.jira.issue.comments.Comment> {
}
