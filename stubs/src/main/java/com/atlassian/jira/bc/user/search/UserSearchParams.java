// Stand-in for Jira's UserSearchParams (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.bc.user.search;

public class UserSearchParams {
    private final boolean allowEmptyQuery;
    private final boolean canMatchEmail;

    private UserSearchParams(boolean allowEmptyQuery, boolean canMatchEmail) {
        this.allowEmptyQuery = allowEmptyQuery;
        this.canMatchEmail = canMatchEmail;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean allowEmptyQuery() {
        return allowEmptyQuery;
    }

    public boolean canMatchEmail() {
        return canMatchEmail;
    }

    public static class Builder {
        private boolean allowEmptyQuery;
        private boolean canMatchEmail;

        public Builder allowEmptyQuery(boolean allowEmptyQuery) {
            this.allowEmptyQuery = allowEmptyQuery;
            return this;
        }

        public Builder canMatchEmail(boolean canMatchEmail) {
            this.canMatchEmail = canMatchEmail;
            return this;
        }

        public UserSearchParams build() {
            return new UserSearchParams(allowEmptyQuery, canMatchEmail);
        }
    }
}
