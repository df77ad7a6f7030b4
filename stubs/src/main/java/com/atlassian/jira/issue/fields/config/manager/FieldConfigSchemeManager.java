// Stand-in for Jira's FieldConfigSchemeManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.fields.ConfigurableField;

public interface FieldConfigSchemeManager {
    /** Whether the field has a configuration (a context) for issues of that project and issue type. */
    boolean isRelevantForIssueContext(IssueContext issueContext, ConfigurableField field);
}
