// Stand-in for Jira's TransitionOptions (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.workflow;

public class TransitionOptions {
    private final boolean skipConditions;
    private final boolean skipValidators;

    private TransitionOptions(boolean skipConditions, boolean skipValidators) {
        this.skipConditions = skipConditions;
        this.skipValidators = skipValidators;
    }

    public static TransitionOptions defaults() {
        return new Builder().build();
    }

    public boolean skipConditions() {
        return skipConditions;
    }

    public boolean skipValidators() {
        return skipValidators;
    }

    public static class Builder {
        private boolean skipConditions;
        private boolean skipValidators;

        public Builder skipConditions() {
            skipConditions = true;
            return this;
        }

        public Builder skipValidators() {
            skipValidators = true;
            return this;
        }

        /**
         * Ignored in this stub, unlike Jira, where the built options then skip permission checks.
         */
        public Builder skipPermissions() {
            return this;
        }

        public Builder setAutomaticTransition() {
            return this;
        }

        public TransitionOptions build() {
            return new TransitionOptions(skipConditions, skipValidators);
        }
    }
}
