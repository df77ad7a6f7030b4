// Stand-in for Jira's I18nHelper (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.util;

import java.util.Locale;
import java.util.ResourceBundle;

public interface I18nHelper {
    ResourceBundle getResourceBundle();

    String getText(String key);

    Locale getLocale();

    interface BeanFactory {
        I18nHelper getInstance(Locale locale);
    }
}
