// Stand-in for Jira's PermissionManager (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

/** Project permissions as the stand-in's one permission scheme grants them: to the project's lead and its role members. */
public class Permissions implements PermissionManager {
    private final Projects projects;

    public Permissions(Projects projects) {
        this.projects = projects;
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user) {
        if (user == null || !user.isActive() || project == null) {
            return false;
        }
        // The permission key is ignored; Jira grants each permission separately.
        return user.equals(project.getProjectLead()) || !projects.getProjectRoles(user, project).isEmpty();
    }
}
