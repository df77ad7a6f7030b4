// Stand-in for Jira's UserManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
    ApplicationUser getUserByKey(String userKey);

    ApplicationUser getUserByKeyEvenWhenUnknown(String userKey);

    ApplicationUser getUserByName(String userName);

    ApplicationUser getUserByNameEvenWhenUnknown(String userName);
}
