// Stand-in for Insight's MutableObjectAttributeBean (the plug-in's host), written for this project from its callers.
package com.riadalabs.jira.plugins.insight.services.model;

import java.util.ArrayList;
import java.util.List;

public class MutableObjectAttributeBean extends ObjectAttributeBean {
    public void setObjectId(Integer objectId) {
        this.objectId = objectId;
    }

    public void setObjectTypeAttributeId(Integer objectTypeAttributeId) {
        this.objectTypeAttributeId = objectTypeAttributeId;
    }

    @SuppressWarnings("unchecked")
    public void setObjectAttributeValueBeans(List values) {
        this.objectAttributeValueBeans = new ArrayList<>(values);
    }
}
