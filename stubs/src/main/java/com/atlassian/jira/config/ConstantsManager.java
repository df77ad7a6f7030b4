// Stand-in for Jira's ConstantsManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

import java.util.Collection;

public interface ConstantsManager {
    Collection<IssueType> getAllIssueTypeObjects();

    IssueType getIssueType(String id);

    Collection<Status> getStatuses();

    Status getStatus(String id);

    Status getStatusByName(String name);

    Collection<Priority> getPriorities();

    Collection<Resolution> getResolutions();
}
