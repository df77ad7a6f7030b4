// Stand-in for Jira's JiraAuthenticationContext (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraAuthenticationContext {
    ApplicationUser getLoggedInUser();

    /** The logged-in user (Jira's older name for getLoggedInUser). */
    ApplicationUser getUser();

    void setLoggedInUser(ApplicationUser user);

    java.util.Locale getLocale();
}
