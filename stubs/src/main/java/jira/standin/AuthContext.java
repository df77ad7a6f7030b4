// Stand-in for Jira's JiraAuthenticationContext (the plug-in's host): the logged-in user of the current thread.
package jira.standin;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

public class AuthContext implements JiraAuthenticationContext {
    private final ThreadLocal<ApplicationUser> user = new ThreadLocal<>();

    @Override
    public ApplicationUser getLoggedInUser() {
        return user.get();
    }

    @Override
    public void setLoggedInUser(ApplicationUser applicationUser) {
        user.set(applicationUser);
    }

    /** The stand-in's users all read Jira in English. */
    @Override
    public java.util.Locale getLocale() {
        return java.util.Locale.ENGLISH;
    }

    @Override
    public ApplicationUser getUser() {
        return getLoggedInUser();
    }
}
