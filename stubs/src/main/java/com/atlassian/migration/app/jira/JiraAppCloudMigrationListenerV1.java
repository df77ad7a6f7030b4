// Stand-in for Atlassian's app-migration JiraAppCloudMigrationListenerV1 (the plug-in's host), written for this project from its callers.
package com.atlassian.migration.app.jira;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;

import java.util.Map;
import java.util.Set;

/** A Jira app's migration listener: its keys and scopes, how its workflow rules map to cloud ones, and the migration itself. */
public interface JiraAppCloudMigrationListenerV1 {
    String getCloudAppKey();

    String getServerAppKey();

    Set<AccessScope> getDataAccessScopes();

    Map<String, String> getSupportedWorkflowRuleMappings();

    void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId, MigrationDetailsV1 migrationDetails);
}
