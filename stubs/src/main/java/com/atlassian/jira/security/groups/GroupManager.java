// Stand-in for Jira's GroupManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GroupManager {
    Collection<String> getGroupNamesForUser(ApplicationUser user);

    Collection<String> getUserNamesInGroup(String groupName);

    Collection<ApplicationUser> getUsersInGroup(String groupName);

    boolean isUserInGroup(ApplicationUser user, String groupName);

    Group getGroup(String groupName);

    Collection<ApplicationUser> getUsersInGroup(Group group);
}
