// Stand-in for Jira Service Management's PagedRequest (the plug-in's host), written for this project from its callers.
package com.atlassian.servicedesk.api.util.paging;

public interface PagedRequest {
    int getStart();

    int getLimit();
}
