/*
 * Backs the Configure page. Execution always succeeds without doing any work, and the view reads
 * the workflow-list link and the throwExceptions preference through the getters.
 */
package com.fenvedex.jmwe.webwork;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.fenvedex.jmwe.PreferencesService;

import java.net.URI;

/**
 * Webwork action for "Configure" page.
 */
public class ConfigurePage extends JiraWebActionSupport {
    private final PreferencesService preferencesService;

    public ConfigurePage(PreferencesService preferencesService) {
        this.preferencesService = preferencesService;
    }

    @Override
    protected String doExecute() throws Exception {
        return SUCCESS;
    }

    /** Get workflows URI. */
    public URI getWorkflowsUri() {
        return URI.create(getApplicationProperties().getText(APKeys.JIRA_BASEURL) + "/secure/admin/workflows/ListWorkflows.jspa");
    }

    public String getThrowExceptions() {
        // Returns the string "true" when the preference is on and null otherwise, never "false".
        return preferencesService.isThrowExceptions() ? "true" : null;
    }
}
