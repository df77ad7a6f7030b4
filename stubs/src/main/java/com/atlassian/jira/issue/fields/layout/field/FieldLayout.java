// Stand-in for Jira's FieldLayout (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayout {
    Long getId();

    FieldLayoutItem getFieldLayoutItem(String fieldId);
}
