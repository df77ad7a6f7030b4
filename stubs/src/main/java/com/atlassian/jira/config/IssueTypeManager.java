// Stand-in for Jira's IssueTypeManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collection;

public interface IssueTypeManager {
    IssueType getIssueType(String id);

    Collection<IssueType> getIssueTypes();
}
