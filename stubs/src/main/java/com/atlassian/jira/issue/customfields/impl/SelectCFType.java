// Stand-in for Jira's SelectCFType (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.customfields.impl;

public class SelectCFType extends AbstractCustomFieldType<com.atlassian.jira.issue.customfields.option.Option, com.atlassian.jira.issue.customfields.option.Option> {
    public SelectCFType(String key, String name) {
        super(key, name);
    }
}
