// Stand-in for Jira's DelegatingApplicationUser (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

/** A Jira user made of an id, a key and a directory user. */
public class DelegatingApplicationUser implements ApplicationUser {
    private final Long id;
    private final String key;
    private final User user;

    public DelegatingApplicationUser(Long id, String key, User user) {
        this.id = id;
        this.key = key;
        this.user = user;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getUsername() {
        return user.getName();
    }

    @Override
    public String getName() {
        return user.getName();
    }

    @Override
    public String getDisplayName() {
        return user.getDisplayName();
    }

    @Override
    public String getEmailAddress() {
        return user.getEmailAddress();
    }

    @Override
    public boolean isActive() {
        return user.isActive();
    }

    @Override
    public Long getId() {
        return id;
    }
}
