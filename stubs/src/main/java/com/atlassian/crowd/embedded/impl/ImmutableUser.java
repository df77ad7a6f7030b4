// Stand-in for Crowd's ImmutableUser (the plug-in's host), written for this project from its callers.
package com.atlassian.crowd.embedded.impl;

import com.atlassian.crowd.embedded.api.User;

/** A directory user that no directory stores, built from the details given. */
public final class ImmutableUser implements User {
    private final String name;
    private final String displayName;
    private final String emailAddress;
    private final boolean active;

    private ImmutableUser(Builder builder) {
        this.name = builder.name;
        this.displayName = builder.displayName;
        this.emailAddress = builder.emailAddress;
        this.active = builder.active;
    }

    public static Builder newUser() {
        return new Builder();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public static final class Builder {
        private String name;
        private String displayName;
        private String emailAddress;
        private boolean active;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder emailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
            return this;
        }

        public Builder active(boolean active) {
            this.active = active;
            return this;
        }

        public User toUser() {
            return new ImmutableUser(this);
        }
    }
}
