// Stand-in for Jira's MultiGroupCFType (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.customfields.impl;

public class MultiGroupCFType extends AbstractCustomFieldType<java.util.Collection<com.atlassian.crowd.embedded.api.Group>, com.atlassian.crowd.embedded.api.Group> {
    public MultiGroupCFType(String key, String name) {
        super(key, name);
    }

    /** Whether the field holds several values ("multigrouppicker") or one. */
    public boolean isMultiple() {
        return getKey().endsWith(":multigrouppicker");
    }
}
