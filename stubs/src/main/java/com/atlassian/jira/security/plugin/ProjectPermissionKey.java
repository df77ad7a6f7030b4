// Stand-in for Jira's ProjectPermissionKey (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.security.plugin;

public final class ProjectPermissionKey {
    /**
     * The key is dropped here, so two keys with the same text are not equal, unlike Jira's.
     */
    public ProjectPermissionKey(String key) {
    }
}
