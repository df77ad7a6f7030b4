// Stand-in for Jira's EntityPropertyOptions (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.entity.property;

public class EntityPropertyOptions {
    private final boolean skipPermissionChecks;

    private EntityPropertyOptions(boolean skipPermissionChecks) {
        this.skipPermissionChecks = skipPermissionChecks;
    }

    public boolean skipPermissionChecks() {
        return skipPermissionChecks;
    }

    public static class Builder {
        private boolean skipPermissionChecks;

        public Builder skipPermissionChecks() {
            skipPermissionChecks = true;
            return this;
        }

        public EntityPropertyOptions build() {
            return new EntityPropertyOptions(skipPermissionChecks);
        }
    }
}
