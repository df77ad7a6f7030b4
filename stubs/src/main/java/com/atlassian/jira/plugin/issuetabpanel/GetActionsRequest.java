// Stand-in for Jira's GetActionsRequest (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/** The issue page asks a shown tab panel for its actions, for an issue and the user viewing it (as ShowPanelRequest). */
public class GetActionsRequest extends ShowPanelRequest {
    public GetActionsRequest(Issue issue, ApplicationUser remoteUser) {
        super(issue, remoteUser);
    }
}
