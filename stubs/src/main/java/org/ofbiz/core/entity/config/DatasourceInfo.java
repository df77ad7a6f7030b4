// Stand-in for OfBiz's DatasourceInfo (the plug-in's host), written for this project from its callers.
package org.ofbiz.core.entity.config;

public class DatasourceInfo {
    private final String name;
    private final String schemaName;

    public DatasourceInfo(String name, String schemaName) {
        this.name = name;
        this.schemaName = schemaName;
    }

    public String getName() {
        return name;
    }

    public String getSchemaName() {
        return schemaName;
    }
}
