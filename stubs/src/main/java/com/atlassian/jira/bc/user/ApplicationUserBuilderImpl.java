// Stand-in for Jira's ApplicationUserBuilderImpl (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.bc.user;

import com.atlassian.jira.user.ApplicationUser;

import jira.standin.StandinUser;

/** Builds a user object from another one, with other details (not stored in the user directory). */
public class ApplicationUserBuilderImpl {
    private final Long id;
    private String name;
    private String displayName;
    private String emailAddress;

    public ApplicationUserBuilderImpl(ApplicationUser user) {
        this.id = user == null ? null : user.getId();
        this.name = user == null ? null : user.getName();
        this.displayName = user == null ? null : user.getDisplayName();
        this.emailAddress = user == null ? null : user.getEmailAddress();
    }

    public ApplicationUserBuilderImpl name(String name) {
        this.name = name;
        return this;
    }

    public ApplicationUserBuilderImpl displayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public ApplicationUserBuilderImpl emailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
        return this;
    }

    /**
     * Keeps only id, name, display name and email, unlike Jira's builder.
     */
    public ApplicationUser build() {
        return new StandinUser(id, name, displayName, emailAddress);
    }
}
