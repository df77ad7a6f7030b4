// Stand-in for Jira Service Management's OrganizationsQuery (the plug-in's host), written for this project from its callers.
package com.atlassian.servicedesk.api.organization;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

public interface OrganizationsQuery {
    PagedRequest pagedRequest();

    interface Builder {
        Builder pagedRequest(PagedRequest pagedRequest);

        OrganizationsQuery build();
    }
}
