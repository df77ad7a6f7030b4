// Stand-in for Jira's CustomFieldManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

public interface CustomFieldManager {
    CustomField getCustomFieldObject(String id);

    CustomField getCustomFieldObjectByName(String name);

    List<CustomField> getCustomFieldObjects(Issue issue);

    boolean isCustomField(String id);
}
