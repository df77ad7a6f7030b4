// Stand-in for Jira's MessageSet (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.util;

import java.util.Set;

public interface MessageSet {
    boolean hasAnyErrors();

    Set<String> getErrorMessages();

    void addErrorMessage(String message);
}
