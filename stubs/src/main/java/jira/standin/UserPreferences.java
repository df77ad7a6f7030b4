// Stand-in for Jira's per-user settings (the plug-in's host): each user's time zone (Jira's default user time zone,
// the server's, until one is set) and avatar URL.
package jira.standin;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class UserPreferences implements TimeZoneManager, AvatarService {
    private final Map<String, TimeZone> timeZones = new ConcurrentHashMap<>();
    private final ApplicationProperties applicationProperties;

    public UserPreferences(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public void setTimeZone(ApplicationUser user, TimeZone timeZone) {
        timeZones.put(user.getKey(), timeZone);
    }

    @Override
    public TimeZone getTimeZoneforUser(ApplicationUser user) {
        TimeZone zone = user == null ? null : timeZones.get(user.getKey());
        return zone != null ? zone : TimeZone.getDefault();
    }

    @Override
    public URI getAvatarUrlNoPermCheck(ApplicationUser user, Avatar.Size size) {
        return URI.create(applicationProperties.getString("jira.baseurl") + "/secure/useravatar?size="
                + size.name().toLowerCase() + "&ownerId=" + URLEncoder.encode(user.getKey(), StandardCharsets.UTF_8));
    }
}
