// Stand-in for Jira Service Management's ServiceDeskManager (the plug-in's host), written for this project from its callers.
package com.atlassian.servicedesk.api;

import com.atlassian.jira.project.Project;

public interface ServiceDeskManager {
    ServiceDesk getServiceDeskForProject(Project project) throws ServiceDeskServiceException;
}
