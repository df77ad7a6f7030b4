// Stand-in for Jira Service Management's OrganizationsQuery (the plug-in's host), written for this project from its callers.
package com.atlassian.servicedesk.api.organization;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

import java.util.Optional;

public interface OrganizationsQuery {
    Optional<Integer> serviceDeskId();

    PagedRequest pagedRequest();

    interface Builder {
        Builder serviceDeskId(Integer serviceDeskId);

        Builder pagedRequest(PagedRequest pagedRequest);

        OrganizationsQuery build();
    }
}
