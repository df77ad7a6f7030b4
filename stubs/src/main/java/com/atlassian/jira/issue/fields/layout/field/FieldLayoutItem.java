// Stand-in for Jira's FieldLayoutItem (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutItem {
    String getRendererType();
}
