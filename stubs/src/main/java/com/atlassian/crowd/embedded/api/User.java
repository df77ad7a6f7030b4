// Stand-in for Crowd's User (the plug-in's host), written for this project from its callers.
package com.atlassian.crowd.embedded.api;

/** A user as a user directory holds it. */
public interface User {
    String getName();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
