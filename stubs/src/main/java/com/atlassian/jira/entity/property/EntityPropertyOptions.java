// Stand-in for Jira's EntityPropertyOptions (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.entity.property;

public class EntityPropertyOptions {
    private EntityPropertyOptions() {
    }

    public static class Builder {
        /**
         * The stub ignores this call, while Jira's builder marks the options to skip permission
         * checks.
         */
        public Builder skipPermissionChecks() {
            return this;
        }

        public EntityPropertyOptions build() {
            return new EntityPropertyOptions();
        }
    }
}
