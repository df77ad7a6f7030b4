// Stand-in for Jira Service Management's CustomerOrganization (the plug-in's host), written for this project from its callers.
package com.atlassian.servicedesk.api.organization;

public interface CustomerOrganization {
    int getId();

    String getName();
}
