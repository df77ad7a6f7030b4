// Stand-in for Insight's ObjectAttributeValueBean (the plug-in's host), written for this project from its callers.
package com.riadalabs.jira.plugins.insight.services.model;

public class ObjectAttributeValueBean {
    protected Object value;

    public Object getValue() {
        return value;
    }
}
