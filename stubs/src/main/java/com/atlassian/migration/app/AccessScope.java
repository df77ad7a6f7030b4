// Stand-in for Atlassian's app-migration AccessScope (the plug-in's host), written for this project from its callers.
package com.atlassian.migration.app;

/** What a migrating app may read of the server's data. */
public enum AccessScope {
    APP_DATA_OTHER,
    PRODUCT_DATA_OTHER,
    MIGRATION_TRACING_IDENTITY,
    MIGRATION_TRACING_PRODUCT
}
