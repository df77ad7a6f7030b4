// Stand-in for OfBiz's ModelEntity (the plug-in's host), written for this project from its callers.
package org.ofbiz.core.entity.model;

public class ModelEntity {
    private final String entityName;

    public ModelEntity() {
        this(null);
    }

    public ModelEntity(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
