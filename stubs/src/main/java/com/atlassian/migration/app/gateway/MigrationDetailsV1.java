// Stand-in for Atlassian's app-migration MigrationDetailsV1 (the plug-in's host), written for this project from its callers.
package com.atlassian.migration.app.gateway;

/** The migration an app's data is part of. */
public class MigrationDetailsV1 {
    private final String migrationId;
    private final String migrationScopeId;
    private final String name;
    private final long createdAt;
    private final String jiraClientKey;
    private final String cloudUrl;

    public MigrationDetailsV1(String migrationId, String migrationScopeId, String name, long createdAt, String jiraClientKey, String cloudUrl) {
        this.migrationId = migrationId;
        this.migrationScopeId = migrationScopeId;
        this.name = name;
        this.createdAt = createdAt;
        this.jiraClientKey = jiraClientKey;
        this.cloudUrl = cloudUrl;
    }

    public String getMigrationId() {
        return migrationId;
    }

    public String getMigrationScopeId() {
        return migrationScopeId;
    }

    public String getName() {
        return name;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getJiraClientKey() {
        return jiraClientKey;
    }

    public String getCloudUrl() {
        return cloudUrl;
    }
}
