// Stand-in for Jira Service Management's RequestType (the plug-in's host), written for this project from its callers.
package com.atlassian.servicedesk.api.requesttype;

public interface RequestType {
    int getId();

    String getKey();

    String getName();
}
