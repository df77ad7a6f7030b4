// Stand-in for Jira's IssueRenderContext (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields.renderer;

import com.atlassian.jira.issue.Issue;

public class IssueRenderContext {
    /**
     * The issue is dropped in this stub; Jira's context keeps it for getIssue.
     */
    public IssueRenderContext(Issue issue) {
    }
}
