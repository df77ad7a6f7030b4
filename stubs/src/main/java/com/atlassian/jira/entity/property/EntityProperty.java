// Stand-in for Jira's EntityProperty (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.entity.property;

import java.sql.Timestamp;

public interface EntityProperty {
    Long getId();

    /** The property's value as JSON text. */
    String getValue();

    Timestamp getCreated();
}
