// Stand-in for Atlassian's app-migration AppCloudMigrationGateway (the plug-in's host), written for this project from its callers.
package com.atlassian.migration.app.gateway;

import java.io.OutputStream;

/** Where a migrating app uploads its data: one stream per label of a transfer, uploaded when closed. */
public interface AppCloudMigrationGateway {
    OutputStream createAppData(String transferId, String label);
}
