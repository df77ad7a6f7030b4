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
            version = JSDVersionReader3.get(applicationManager);
        }

        if (version.startsWith("3")) {
            return new JSDAdapter3(authenticationContext);
        }
        else {
            return new JSDAdapter4(authenticationContext);
        }
    }
}
