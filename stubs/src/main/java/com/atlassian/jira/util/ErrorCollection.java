// Stand-in for Jira's ErrorCollection (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;

public interface ErrorCollection {
    Collection<String> getErrorMessages();

    Map<String, String> getErrors();
}
