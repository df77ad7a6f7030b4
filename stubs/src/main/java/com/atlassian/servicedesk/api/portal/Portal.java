// Stand-in for Jira Service Management's Portal (the plug-in's host), written for this project from its callers.
package com.atlassian.servicedesk.api.portal;

public interface Portal {
    int getId();

    String getKey();
}
