// Stand-in for Jira's PriorityManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.priority.Priority;

import java.util.List;

public interface PriorityManager {
    Priority getPriority(String id);

    List<Priority> getPriorities();

    Priority getDefaultPriority();
}
