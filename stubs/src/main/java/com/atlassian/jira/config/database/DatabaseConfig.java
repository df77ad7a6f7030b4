// Stand-in for Jira's DatabaseConfig (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.config.database;

public class DatabaseConfig {
    private final String datasourceName;

    public DatabaseConfig(String datasourceName) {
        this.datasourceName = datasourceName;
    }

    /** The OfBiz helper name of Jira's database. */
    public String getDatasourceName() {
        return datasourceName;
    }
}
