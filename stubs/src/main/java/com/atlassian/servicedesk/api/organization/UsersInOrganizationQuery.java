// Stand-in for Jira Service Management's UsersInOrganizationQuery (the plug-in's host), written for this project from its callers.
package com.atlassian.servicedesk.api.organization;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

public interface UsersInOrganizationQuery {
    CustomerOrganization customerOrganization();

    PagedRequest pagedRequest();

    interface Builder {
        Builder customerOrganization(CustomerOrganization organization);

        Builder pagedRequest(PagedRequest pagedRequest);

        UsersInOrganizationQuery build();
    }
}
