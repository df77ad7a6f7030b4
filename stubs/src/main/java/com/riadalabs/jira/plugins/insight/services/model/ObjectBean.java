// Stand-in for Insight's ObjectBean (the plug-in's host), written for this project from its callers.
package com.riadalabs.jira.plugins.insight.services.model;

public class ObjectBean {
    private Integer id;
    private Integer objectTypeId;
    private String label;
    private String objectKey;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getObjectTypeId() {
        return objectTypeId;
    }

    public void setObjectTypeId(Integer objectTypeId) {
        this.objectTypeId = objectTypeId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    @Override
    public String toString() {
        return label + " (" + objectKey + ")";
    }
}
