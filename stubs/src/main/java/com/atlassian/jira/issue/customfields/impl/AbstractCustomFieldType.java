// Stand-in for Jira's AbstractCustomFieldType (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

/** A custom field type known by its module key ("plugin-key:type-key"). */
public class AbstractCustomFieldType<T, S> implements CustomFieldType<T, S> {
    private final String key;
    private final String name;

    /**
     * The stub takes the key and name as constructor arguments, whereas Jira's abstract type gets
     * them from its module descriptor in init.
     */
    public AbstractCustomFieldType(String key, String name) {
        this.key = key;
        this.name = name;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return key;
    }
}
