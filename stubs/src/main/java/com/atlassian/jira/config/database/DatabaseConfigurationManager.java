// Stand-in for Jira's DatabaseConfigurationManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.config.database;

public interface DatabaseConfigurationManager {
    DatabaseConfig getDatabaseConfiguration();
}
