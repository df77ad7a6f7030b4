// Stand-in for Jira's time zones and i18n helpers (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

/** Time zones (a user's "jira.user.timezone" property, else the default) and i18n helpers (English; an unknown text is its key). */
public class Locales implements TimeZoneManager, I18nHelper.BeanFactory, I18nResolver {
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

    /** English texts of Jira's that the plug-in's code reads (date formatting units); any other text is its key. */
    private static final ResourceBundle ENGLISH = new ListResourceBundle() {
        @Override
        protected Object[][] getContents() {
            return new Object[][]{
                    {"core.dateutils.week", "week"}, {"core.dateutils.weeks", "weeks"},
                    {"core.dateutils.day", "day"}, {"core.dateutils.days", "days"},
                    {"core.dateutils.hour", "hour"}, {"core.dateutils.hours", "hours"},
                    {"core.dateutils.minute", "minute"}, {"core.dateutils.minutes", "minutes"},
                    {"core.dateutils.second", "second"}, {"core.dateutils.seconds", "seconds"},
                    {"common.words.create", "Create"},
            };
        }
    };

    @Override
    public I18nHelper getInstance(Locale locale) {
        return new I18nHelper() {
            public ResourceBundle getResourceBundle() {
                return ENGLISH;
            }

            public String getText(String key) {
                return ENGLISH.containsKey(key) ? ENGLISH.getString(key) : key;
            }

            public Locale getLocale() {
                return locale;
            }
        };
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        return ENGLISH.containsKey(key) ? MessageFormat.format(ENGLISH.getString(key), (Object[]) arguments) : key;
    }
}
