// Stand-in for Jira's FieldLayoutManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.project.Project;

public interface FieldLayoutManager {
    FieldLayout getFieldLayout(Project project, String issueTypeId);

    FieldLayout getEditableDefaultFieldLayout();
}
