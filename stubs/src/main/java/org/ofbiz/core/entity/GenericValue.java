// Stand-in for OfBiz's GenericValue (one database row) (the plug-in's host), written for this project from its callers.
package org.ofbiz.core.entity;

import org.ofbiz.core.entity.model.ModelEntity;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/** One row of an entity: its fields by name. */
public class GenericValue extends HashMap<String, Object> {
    private final ModelEntity modelEntity;
    private DelegatorInterface delegator;

    public GenericValue(ModelEntity modelEntity) {
        this.modelEntity = modelEntity;
    }

    public GenericValue(ModelEntity modelEntity, Map<String, ?> fields) {
        super(fields);
        this.modelEntity = modelEntity;
    }

    /** A row read through a delegator, which {@link #store()} writes it back through. */
    public GenericValue(ModelEntity modelEntity, Map<String, ?> fields, DelegatorInterface delegator) {
        this(modelEntity, fields);
        this.delegator = delegator;
    }

    public void store() throws GenericEntityException {
        delegator.store(this);
    }

    public String getEntityName() {
        return modelEntity == null ? null : modelEntity.getEntityName();
    }

    /**
     * Any field name is taken here; OfBiz rejects a name its model entity lacks with
     * IllegalArgumentException.
     */
    public void set(String name, Object value) {
        put(name, value);
    }

    public Object get(String name) {
        return super.get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public Timestamp getTimestamp(String name) {
        return (Timestamp) get(name);
    }

    @Override
    public GenericValue clone() {
        return (GenericValue) super.clone();
    }
}
