// Stand-in for Jira's ServiceResult (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;

public interface ServiceResult {
    boolean isValid();

    ErrorCollection getErrorCollection();
}
