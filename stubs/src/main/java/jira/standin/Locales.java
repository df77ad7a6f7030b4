// Stand-in for Jira's time zones and i18n helpers (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;

import org.w3c.dom.Element;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * Time zones (a user's "jira.user.timezone" property, else the default) and i18n helpers (English: a few texts of Jira's
 * and those of the i18n resources the plug-in declares; an unknown text is its key).
 */
public class Locales implements TimeZoneManager, I18nHelper.BeanFactory, I18nResolver {
    public static final String USER_TIMEZONE = "jira.user.timezone";

    private final JiraAuthenticationContext authenticationContext;
    private final UserPropertyManager userPropertyManager;
    private final TimeZone defaultTimeZone = TimeZone.getDefault();

    public Locales(JiraAuthenticationContext authenticationContext, UserPropertyManager userPropertyManager) {
        this.authenticationContext = authenticationContext;
        this.userPropertyManager = userPropertyManager;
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

    private ResourceBundle texts = ENGLISH;

    /** Reads the i18n resources (properties files, by base name) that the plug-in's descriptor declares, as Jira does. */
    public void readI18nResources(PluginContainer container) {
        List<Object[]> contents = new ArrayList<>();
        List<ResourceBundle> bundles = new ArrayList<>(List.of(ENGLISH));
        for (Element resource : PluginContainer.children(container.getDescriptor(), "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                bundles.add(ResourceBundle.getBundle(resource.getAttribute("location"), Locale.ENGLISH, container.getClassLoader()));
            }
        }
        bundles.forEach(bundle -> bundle.keySet().forEach(key -> contents.add(new Object[]{key, bundle.getString(key)})));
        texts = new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return contents.toArray(new Object[0][]);
            }
        };
    }

    @Override
    public I18nHelper getInstance(Locale locale) {
        // The locale is only handed back: every locale gets the same English texts, whereas Jira
        // loads that locale's texts.
        return new I18nHelper() {
            public ResourceBundle getResourceBundle() {
                return texts;
            }

            public String getText(String key) {
                return texts.containsKey(key) ? texts.getString(key) : key;
            }

            public Locale getLocale() {
                return locale;
            }
        };
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        return texts.containsKey(key) ? MessageFormat.format(texts.getString(key), (Object[]) arguments) : key;
    }
}
