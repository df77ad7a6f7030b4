// Stand-in for Jira's LocaleParser (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.util;

import java.util.Locale;

public class LocaleParser {
    /** "en_US" -> the locale (language, country, variant). */
    public static Locale parseLocale(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        String[] parts = text.split("_", 3);
        return parts.length == 1 ? new Locale(parts[0]) : parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0], parts[1], parts[2]);
    }
}
