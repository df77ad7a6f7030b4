// Stand-in for Jira's FieldScreenLayoutItem (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields.screen;

public interface FieldScreenLayoutItem {
    String getFieldId();
}
