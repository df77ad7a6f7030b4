// Stand-in for JSU's ErrorCollectionUtils (the plug-in's host), written for this project from its callers.
package com.googlecode.jsu.util;

import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.List;

public class ErrorCollectionUtils {
    /** The message, followed by every error of the collection ("field: error" and general messages). */
    public static String buildErrorMessage(ErrorCollection errorCollection, String message) {
        List<String> errors = new ArrayList<>();
        if (errorCollection != null) {
            errorCollection.getErrors().forEach((field, error) -> errors.add(field + ": " + error));
            errors.addAll(errorCollection.getErrorMessages());
        }
        return errors.isEmpty() ? message : message + ": " + String.join("; ", errors);
    }
}
