// Stand-in for Jira's MultiSelectCFType (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.customfields.impl;

public class MultiSelectCFType extends AbstractCustomFieldType<java.util.Collection<com.atlassian.jira.issue.customfields.option.Option>, com.atlassian.jira.issue.customfields.option.Option> {
    public MultiSelectCFType(String key, String name) {
        super(key, name);
    }
}
