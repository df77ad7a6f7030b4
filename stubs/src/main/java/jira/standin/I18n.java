// Stand-in for Jira's i18n helpers (the plug-in's host): English texts only, whatever the locale asked for.
package jira.standin;

import com.atlassian.jira.util.I18nHelper;

import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

public class I18n implements I18nHelper.BeanFactory {
    private static final ResourceBundle ENGLISH = new ListResourceBundle() {
        @Override
        protected Object[][] getContents() {
            return new Object[][]{
                    {"core.dateutils.week", "week"}, {"core.dateutils.weeks", "weeks"},
                    {"core.dateutils.day", "day"}, {"core.dateutils.days", "days"},
                    {"core.dateutils.hour", "hour"}, {"core.dateutils.hours", "hours"},
                    {"core.dateutils.minute", "minute"}, {"core.dateutils.minutes", "minutes"},
                    {"core.dateutils.second", "second"}, {"core.dateutils.seconds", "seconds"},
            };
        }
    };

    @Override
    public I18nHelper getInstance(Locale locale) {
        return () -> ENGLISH;
    }
}
