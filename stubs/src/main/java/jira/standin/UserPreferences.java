// Stand-in for Jira's AvatarService (the plug-in's host): each user's avatar URL.
package jira.standin;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UserPreferences implements AvatarService {
    private final ApplicationProperties applicationProperties;

    public UserPreferences(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    /**
     * A null user throws here; Jira returns the anonymous avatar's URL.
     */
    @Override
    public URI getAvatarUrlNoPermCheck(ApplicationUser user, Avatar.Size size) {
        return URI.create(applicationProperties.getString("jira.baseurl") + "/secure/useravatar?size="
                + size.name().toLowerCase() + "&ownerId=" + URLEncoder.encode(user.getKey(), StandardCharsets.UTF_8));
    }
}
