// Stand-in for Jira's FieldConfig (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.fields.CustomField;

public interface FieldConfig {
    CustomField getCustomField();

    String getFieldId();
}
