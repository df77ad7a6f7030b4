// Stand-in for Jira's I18nHelper (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.util;

import java.util.Locale;
import java.util.ResourceBundle;

public interface I18nHelper {
    ResourceBundle getResourceBundle();

    String getText(String key);

    default String getText(String key, String value1) {
        return java.text.MessageFormat.format(getText(key), value1);
    }

    Locale getLocale();

    interface BeanFactory {
        I18nHelper getInstance(Locale locale);

        /** The helper in the user's language (the stand-in speaks English to every user). */
        default I18nHelper getInstance(com.atlassian.jira.user.ApplicationUser user) {
            return getInstance(Locale.ENGLISH);
        }
    }
}
