// Stand-in for Jira's JiraHelper (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugin.webfragment.model;

import javax.servlet.http.HttpServletRequest;

/** What Jira hands a web condition about the page being drawn: its request. */
public class JiraHelper {
    private final HttpServletRequest request;

    public JiraHelper(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
