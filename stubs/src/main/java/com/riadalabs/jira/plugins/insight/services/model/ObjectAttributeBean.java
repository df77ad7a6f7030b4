// Stand-in for Insight's ObjectAttributeBean (the plug-in's host), written for this project from its callers.
package com.riadalabs.jira.plugins.insight.services.model;

import java.util.ArrayList;
import java.util.List;

public class ObjectAttributeBean {
    protected Integer id;
    protected Integer objectId;
    protected Integer objectTypeAttributeId;
    protected List<ObjectAttributeValueBean> objectAttributeValueBeans = new ArrayList<>();

    public Integer getObjectId() {
        return objectId;
    }

    public Integer getObjectTypeAttributeId() {
        return objectTypeAttributeId;
    }

    public List<ObjectAttributeValueBean> getObjectAttributeValueBeans() {
        return objectAttributeValueBeans;
    }

    public MutableObjectAttributeBean createMutable() {
        MutableObjectAttributeBean mutable = new MutableObjectAttributeBean();
        mutable.id = id;
        mutable.setObjectId(objectId);
        mutable.setObjectTypeAttributeId(objectTypeAttributeId);
        mutable.setObjectAttributeValueBeans(new ArrayList<>(objectAttributeValueBeans));
        return mutable;
    }
}
