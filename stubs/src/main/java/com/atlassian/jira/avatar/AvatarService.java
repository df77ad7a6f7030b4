// Stand-in for Jira's AvatarService (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;

public interface AvatarService {
    URI getAvatarUrlNoPermCheck(ApplicationUser user, Avatar.Size size);
}
