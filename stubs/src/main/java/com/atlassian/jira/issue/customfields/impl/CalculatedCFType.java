// Stand-in for Jira's CalculatedCFType (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.customfields.impl;

public class CalculatedCFType<T, S> extends AbstractCustomFieldType<T, S> {
    public CalculatedCFType(String key, String name) {
        super(key, name);
    }
}
