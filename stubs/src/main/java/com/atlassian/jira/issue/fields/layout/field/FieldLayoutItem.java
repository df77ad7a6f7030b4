// Stand-in for Jira's FieldLayoutItem (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.OrderableField;

public interface FieldLayoutItem {
    OrderableField getOrderableField();

    String getRendererType();

    boolean isRequired();
}
