// Stand-in for Jira's ConstantsManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

import java.util.Collection;

public interface ConstantsManager {
    Collection<IssueType> getAllIssueTypeObjects();

    Collection<IssueType> getRegularIssueTypeObjects();

    Collection<IssueType> getSubTaskIssueTypeObjects();

    IssueType getIssueType(String id);

    IssueType getIssueTypeObject(String id);

    Collection<Status> getStatuses();

    Collection<Status> getStatusObjects();

    Status getStatus(String id);

    Status getStatusObject(String id);

    Status getStatusByName(String name);

    Status getStatusByNameIgnoreCase(String name);

    Collection<Priority> getPriorities();

    Priority getPriorityObject(String id);

    Priority getDefaultPriority();

    Collection<Resolution> getResolutions();

    Resolution getResolution(String id);
}
