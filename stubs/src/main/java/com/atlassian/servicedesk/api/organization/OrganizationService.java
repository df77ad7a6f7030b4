// Stand-in for Jira Service Management's OrganizationService (the plug-in's host), written for this project from its callers.
package com.atlassian.servicedesk.api.organization;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDeskServiceException;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

public interface OrganizationService {
    CustomerOrganization getById(ApplicationUser user, int organizationId) throws ServiceDeskServiceException;

    OrganizationsQuery.Builder newOrganizationsQueryBuilder();

    PagedResponse<CustomerOrganization> getOrganizations(ApplicationUser user, OrganizationsQuery query);

    UsersInOrganizationQuery.Builder newUsersInOrganizationQuery();

    PagedResponse<ApplicationUser> getUsersInOrganization(ApplicationUser user, UsersInOrganizationQuery query);
}
