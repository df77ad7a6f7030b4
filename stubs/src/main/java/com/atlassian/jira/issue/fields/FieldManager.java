// Stand-in for Jira's FieldManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields;

import java.util.Set;

public interface FieldManager {
    Field getField(String id);

    OrderableField getOrderableField(String id);

    boolean isCustomField(Field field);

    Set<Field> getAllAvailableNavigableFields();
}
