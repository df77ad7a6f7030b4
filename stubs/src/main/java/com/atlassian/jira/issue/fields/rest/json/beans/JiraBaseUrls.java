// Stand-in for Jira's JiraBaseUrls (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields.rest.json.beans;

public interface JiraBaseUrls {
    /** Jira's base URL, as set in its general configuration. */
    String baseUrl();
}
