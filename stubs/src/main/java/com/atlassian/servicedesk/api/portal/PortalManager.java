// Stand-in for Jira Service Management's PortalManager (the plug-in's host), written for this project from its callers.
package com.atlassian.servicedesk.api.portal;

import com.atlassian.jira.project.Project;
import com.atlassian.servicedesk.api.ServiceDeskServiceException;

public interface PortalManager {
    Portal getPortalForProject(Project project) throws ServiceDeskServiceException;
}
