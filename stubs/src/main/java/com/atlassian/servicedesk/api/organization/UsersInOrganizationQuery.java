// Stand-in for Jira Service Management's UsersInOrganizationQuery (the plug-in's host), written for this project from its callers.
package com.atlassian.servicedesk.api.organization;

public interface UsersInOrganizationQuery {
    CustomerOrganization customerOrganization();

    interface Builder {
        Builder customerOrganization(CustomerOrganization organization);

        UsersInOrganizationQuery build();
    }
}
