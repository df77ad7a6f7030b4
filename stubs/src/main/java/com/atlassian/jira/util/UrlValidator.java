// Stand-in for Jira's UrlValidator (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.util;

import java.net.URI;

public class UrlValidator {
    public static boolean isValid(String url) {
        try {
            URI uri = new URI(url);
            return uri.getScheme() != null && uri.getHost() != null
                    && ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()));
        } catch (Exception e) {
            return false;
        }
    }
}
