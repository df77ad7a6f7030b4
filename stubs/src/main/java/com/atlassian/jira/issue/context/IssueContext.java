// Stand-in for Jira's IssueContext (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.context;

import com.atlassian.jira.project.Project;

public interface IssueContext {
    Project getProjectObject();
}
