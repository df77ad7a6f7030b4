// Stand-in for Jira's VersionCFType (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.customfields.impl;

public class VersionCFType extends AbstractCustomFieldType<java.util.Collection<com.atlassian.jira.project.version.Version>, com.atlassian.jira.project.version.Version> {
    public VersionCFType(String key, String name) {
        super(key, name);
    }

    /** Whether the field holds several values ("multiversion") or one. */
    public boolean isMultiple() {
        return getKey().endsWith(":multiversion");
    }
}
