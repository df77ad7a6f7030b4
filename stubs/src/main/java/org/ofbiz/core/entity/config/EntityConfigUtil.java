// Stand-in for OfBiz's EntityConfigUtil (the plug-in's host), written for this project from its callers.
package org.ofbiz.core.entity.config;

import jira.standin.Database;

/** The configured data sources, by helper name. */
public class EntityConfigUtil {
    private static final EntityConfigUtil INSTANCE = new EntityConfigUtil();

    public static EntityConfigUtil getInstance() {
        return INSTANCE;
    }

    public DatasourceInfo getDatasourceInfo(String helperName) {
        return new DatasourceInfo(helperName, Database.forHelper(helperName).getSchemaName());
    }
}
