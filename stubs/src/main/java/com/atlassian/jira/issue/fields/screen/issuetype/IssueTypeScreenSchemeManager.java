// Stand-in for Jira's IssueTypeScreenSchemeManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields.screen.issuetype;

import com.atlassian.jira.project.Project;

public interface IssueTypeScreenSchemeManager {
    IssueTypeScreenScheme getIssueTypeScreenScheme(Project project);
}
