// Stand-in for JSU's ErrorCollectionUtils (the plug-in's host), written for this project from its callers.
package com.googlecode.jsu.util;

import com.atlassian.jira.util.ErrorCollection;

public class ErrorCollectionUtils {
    /** The prefix, then each error message and each field error ("field: message"), one per line. */
    public static String buildErrorMessage(ErrorCollection errors, String prefix) {
        StringBuilder message = new StringBuilder(prefix == null ? "" : prefix);
        if (errors != null) {
            errors.getErrorMessages().forEach(error -> message.append('\n').append(error));
            errors.getErrors().forEach((field, error) -> message.append('\n').append(field).append(": ").append(error));
        }
        return message.toString();
    }
}
