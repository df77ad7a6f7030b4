// Stand-in for Jira's PermissionManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

public interface PermissionManager {
    boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user);

    /** The stand-in has no issue security levels: an issue's permissions are its project's. */
    default boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user) {
        return hasPermission(permissionKey, issue.getProjectObject(), user);
    }
}
