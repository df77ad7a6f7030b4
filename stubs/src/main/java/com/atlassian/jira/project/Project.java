// Stand-in for Jira's Project (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.project;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface Project {
    Long getId();

    String getKey();

    String getName();

    ApplicationUser getProjectLead();

    Long getAssigneeType();

    Collection<IssueType> getIssueTypes();
    String getEmail();

    ProjectTypeKey getProjectTypeKey();
}
