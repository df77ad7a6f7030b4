// Stand-in for Jira's ErrorCollection (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;

public interface ErrorCollection {
    void addError(String field, String message);

    void addErrorMessage(String message);

    void addErrorMessages(Collection<String> messages);

    void addErrorCollection(ErrorCollection errors);

    Collection<String> getErrorMessages();

    Map<String, String> getErrors();

    boolean hasAnyErrors();
}
