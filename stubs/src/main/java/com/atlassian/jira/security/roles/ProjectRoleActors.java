// Stand-in for Jira's ProjectRoleActors (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.security.roles;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

public interface ProjectRoleActors {
    Set<ApplicationUser> getApplicationUsers();

    boolean contains(ApplicationUser user);
}
