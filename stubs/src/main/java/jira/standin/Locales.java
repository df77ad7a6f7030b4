// Stand-in for Jira's time zones and i18n helpers (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;
import java.util.TimeZone;

/** Time zones (a user's "jira.user.timezone" property, else the default) and i18n helpers (no bundles: a text is its key). */
public class Locales implements TimeZoneManager, I18nHelper.BeanFactory {
    public static final String USER_TIMEZONE = "jira.user.timezone";

    private final JiraAuthenticationContext authenticationContext;
    private final UserPropertyManager userPropertyManager;
    private TimeZone defaultTimeZone = TimeZone.getDefault();

    public Locales(JiraAuthenticationContext authenticationContext, UserPropertyManager userPropertyManager) {
        this.authenticationContext = authenticationContext;
        this.userPropertyManager = userPropertyManager;
    }

    public void setDefaultTimeZone(TimeZone timeZone) {
        defaultTimeZone = timeZone;
    }

    @Override
    public TimeZone getDefaultTimezone() {
        return defaultTimeZone;
    }

    @Override
    public TimeZone getTimeZoneforUser(ApplicationUser user) {
        String id = user == null ? null : userPropertyManager.getPropertySet(user).getString(USER_TIMEZONE);
        return id == null ? defaultTimeZone : TimeZone.getTimeZone(id);
    }

    @Override
    public TimeZone getLoggedInUserTimeZone() {
        return getTimeZoneforUser(authenticationContext.getLoggedInUser());
    }

    @Override
    public I18nHelper getInstance(Locale locale) {
        return new I18nHelper() {
            public String getText(String key) {
                return key;
            }

            public Locale getLocale() {
                return locale;
            }
        };
    }
}
