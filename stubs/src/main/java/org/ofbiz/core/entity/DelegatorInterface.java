// Stand-in for OfBiz's DelegatorInterface (Jira's entity engine, the plug-in's host), written for this project from its callers.
package org.ofbiz.core.entity;

import java.util.Map;

public interface DelegatorInterface {
    /** The row of an entity with that primary key, or null. */
    GenericValue findByPrimaryKey(String entityName, Map<String, ?> primaryKey) throws GenericEntityException;

    /** Writes a row's fields back. */
    void store(GenericValue value) throws GenericEntityException;
}
