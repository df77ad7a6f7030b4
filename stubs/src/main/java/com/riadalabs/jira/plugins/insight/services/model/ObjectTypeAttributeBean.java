// Stand-in for Insight's ObjectTypeAttributeBean (the plug-in's host), written for this project from its callers.
package com.riadalabs.jira.plugins.insight.services.model;

public class ObjectTypeAttributeBean {
    private Integer id;
    private String name;
    private Integer objectTypeId;

    public ObjectTypeAttributeBean(Integer id, String name, Integer objectTypeId) {
        this.id = id;
        this.name = name;
        this.objectTypeId = objectTypeId;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getObjectTypeId() {
        return objectTypeId;
    }
}
