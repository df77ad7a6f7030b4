// Stand-in for Jira's CascadingSelectCFType (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.customfields.impl;

public class CascadingSelectCFType extends AbstractCustomFieldType<java.util.Map<String, com.atlassian.jira.issue.customfields.option.Option>, com.atlassian.jira.issue.customfields.option.Option> {
    public CascadingSelectCFType(String key, String name) {
        super(key, name);
    }
}
