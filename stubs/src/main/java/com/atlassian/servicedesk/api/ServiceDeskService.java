// Stand-in for Jira Service Management's ServiceDeskService (the plug-in's host), written for this project from its callers.
package com.atlassian.servicedesk.api;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface ServiceDeskService {
    ServiceDesk getServiceDeskForProject(ApplicationUser user, Project project) throws ServiceDeskServiceException;
}
