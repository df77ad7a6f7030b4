// Stand-in for Insight's MutableObjectAttributeValueBean (the plug-in's host), written for this project from its callers.
package com.riadalabs.jira.plugins.insight.services.model;

public class MutableObjectAttributeValueBean extends ObjectAttributeValueBean {
    /** Sets the value (as given) for an attribute of the object type. */
    public void setValue(ObjectTypeAttributeBean objectTypeAttributeBean, Object value) {
        this.value = value;
    }
}
