// Stand-in for Jira's JiraServiceContextImpl (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.bc;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

/** A service call's user and the errors it collects. */
public class JiraServiceContextImpl {
    private final ApplicationUser user;
    private final ErrorCollection errorCollection;

    public JiraServiceContextImpl(ApplicationUser user, ErrorCollection errorCollection) {
        this.user = user;
        this.errorCollection = errorCollection;
    }

    /** The i18n helper of the context's user. */
    public I18nHelper getI18nBean() {
        // JVM default locale here; Jira uses the user's.
        return ComponentAccessor.getComponent(I18nHelper.BeanFactory.class).getInstance(Locale.getDefault());
    }
}
