/*
 * Backs the Getting Started page. Execution always succeeds, and the view gets its workflow-list
 * link from getWorkflowsUri.
 */
package com.fenvedex.jmwe.webwork;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.web.action.JiraWebActionSupport;

import java.net.URI;

/**
 * Webwork action for the "Getting Started" page.
 */
public class GettingStartedPage extends JiraWebActionSupport {
    @Override
    protected String doExecute() throws Exception {
        return SUCCESS;
    }

    /** Get workflows URI. */
    public URI getWorkflowsUri() {
        // The admin workflows path is appended to the configured Jira base URL, so a base ending
        // in /jira gives /jira/secure/admin/workflows/ListWorkflows.jspa.
        return URI.create(getApplicationProperties().getText(APKeys.JIRA_BASEURL) + "/secure/admin/workflows/ListWorkflows.jspa");
    }
}
