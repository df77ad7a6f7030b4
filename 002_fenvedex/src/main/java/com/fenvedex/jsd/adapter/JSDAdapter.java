/*
 * Declares the lookups callers need from the service desk, all reached from Jira issues, projects
 * and users: request types and their "portal/key" origin strings, portals, customer organizations
 * and their members, and working-hours calendars.
 */
package com.fenvedex.jsd.adapter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.portal.Portal;

import java.util.List;
import java.util.Set;

public interface JSDAdapter {
    /**
     * JSDAdapter3 returns either a CustomerRequestType or the given value unchanged.
     */
    Object getRequestType(Issue issue, Object value);

    String getVpOriginKey(Project project, String name);

    Portal getPortal(Issue issue);

    Set<CustomerOrganization> getOrganizations(List<String> values);

    boolean isJSD4();

    Set<CustomerOrganization> getOrganizationsForUser(ApplicationUser user);

    Set<ApplicationUser> getUsersInOrganization(CustomerOrganization organization);

    JSDCalendar getCalendarByProjectAndName(Project project, String calendarName);

    JSDCalendar getCalendarById(int calendarId);
}
