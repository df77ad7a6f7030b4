// Stand-in for Jira's CustomField (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.opensymphony.module.propertyset.PropertySet;

public interface CustomField extends OrderableField {
    String getUntranslatedName();

    String getDescription();

    CustomFieldType getCustomFieldType();

    FieldConfig getRelevantConfig(IssueContext issueContext);

    Object getValue(Issue issue);

    PropertySet getPropertySet();
}
