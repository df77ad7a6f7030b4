/*
 * Hands out an adapter for the installed service desk application. getAdapter reads the version
 * through JSDVersionReader4 and returns null when no version can be read. Otherwise it returns a
 * new JSDAdapter4 built with the stored authentication context, so every call creates a fresh
 * adapter.
 */
package com.fenvedex.jsd.adapter;

import com.atlassian.application.api.ApplicationManager;
import com.atlassian.jira.security.JiraAuthenticationContext;

public class JSDAdapterServiceImpl implements JSDAdapterService {
    private final JiraAuthenticationContext authenticationContext;
    private final ApplicationManager applicationManager;

    public JSDAdapterServiceImpl(JiraAuthenticationContext authenticationContext, ApplicationManager applicationManager) {
        this.authenticationContext = authenticationContext;
        this.applicationManager = applicationManager;
    }

    @Override
    public JSDAdapter getAdapter() {
        String version;
        version = JSDVersionReader4.get(applicationManager);
        if (version == null) {
            return null; // Jira Service Management is not installed (the JSD 3 adapter is not built: see the README)
        }
        return new JSDAdapter4(authenticationContext);
    }
}
