// Stand-in for Jira Service Management's ServiceDesk (the plug-in's host), written for this project from its callers.
package com.atlassian.servicedesk.api;

public interface ServiceDesk {
    int getId();
}
