/*
 * Implements the adapter by resolving each service-desk service at call time through
 * ComponentAccessor. It copes with API methods or classes that may be absent by using reflection
 * and by catching NoSuchMethodError and NoClassDefFoundError. The constructor decides once whether
 * request-type queries may page past their first 100 results, and processPage reads that flag.
 * Organization lookup combines numeric-id lookups with a paged scan by name. Membership queries
 * run as the first active agent found in the service-desk application role. Both calendar lookups
 * build their JSDCalendar through one shared converter.
 */
package com.fenvedex.jsd.adapter;

import com.atlassian.application.api.ApplicationManager;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugins.workinghours.api.calendar.Calendar;
import com.atlassian.jira.plugins.workinghours.api.calendar.CalendarService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.ServiceDeskService;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.organization.OrganizationsQuery;
import com.atlassian.servicedesk.api.portal.Portal;
import com.atlassian.servicedesk.api.portal.PortalManager;
import com.atlassian.servicedesk.api.portal.PortalService;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.atlassian.servicedesk.api.requesttype.RequestTypeQuery;
import com.atlassian.servicedesk.api.requesttype.RequestTypeService;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import com.atlassian.servicedesk.api.util.paging.SimplePagedRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSDAdapter3 implements JSDAdapter {
    /**
     * Supplies the logged-in user, who is the acting user for most queries here.
     */
    private final JiraAuthenticationContext authenticationContext;
    /**
     * Fixed in the constructor; when false, processPage reads only the first page of 100 request
     * types.
     */
    private final boolean supportsPagination;
    private Logger log = LoggerFactory.getLogger(JSDAdapter3.class);

    public JSDAdapter3(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
        String JSDversion = JSDVersionReader3.get(ComponentAccessor.getComponent(ApplicationManager.class));
        log.debug("JSD Version:" + JSDversion);
        if (JSDversion == null) {
            supportsPagination = false;
        } else {
            // The second and third dot-separated parts decide the flag. "3.16.2" gives 16 and 2,
            // so true; "3.16.1" gives false; "3.17.0" gives true because 17 exceeds 16. A null
            // version string leaves the flag false.
            String[] strings = JSDversion.split("\\.");
            supportsPagination = ((Integer.parseInt(strings[1]) > 16)
                    || ((Integer.parseInt(strings[1]) == 16) && (Integer.parseInt(strings[2]) >= 2)));
        }
        log.debug("Supports pagination: " + supportsPagination);
    }

    @Override
    public Object getRequestType(Issue issue, Object value) {
        // Without the request type service the origin value is returned as is, so callers must
        // handle both a CustomerRequestType and the raw value.
        RequestTypeService rts = ComponentAccessor.getOSGiComponentInstanceOfType(RequestTypeService.class);
        if (rts == null) {
            return value;
        }
        try {
            // getOrNull turns an absent result into null, which also yields the raw value.
            RequestType requestType = rts.getRequestTypeForIssueOverrideSecurity(issue).getOrNull();
            if (requestType == null) {
                return value;
            }
            return new CustomerRequestType(requestType, value);
        } catch (NoSuchMethodError e) {
            // fall back to querying the request types by issue id
            RequestTypeQuery.Builder builder = rts.newQueryBuilder().issue(issue.getId());
            try {
                // use reflection to set the override-security flag
                Method requestOverrideSecurity = builder.getClass().getMethod("requestOverrideSecurity", Boolean.class);
                // If the builder has no requestOverrideSecurity(Boolean) method,
                // NoSuchMethodException skips the query entirely and the raw value is returned.
                requestOverrideSecurity.invoke(builder, true);
                // The query runs as the logged-in user, and only the first request type in the
                // response is used.
                PagedResponse<RequestType> response = rts.getRequestTypes(authenticationContext.getLoggedInUser(), builder.build()).getOrNull();
                if (response == null) {
                    return value;
                }
                if (!response.findFirst().isPresent()) {
                    return value;
                }
                return new CustomerRequestType(response.findFirst().get(), value);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
                return value;
            }

        }
    }

    @Override
    public String getVpOriginKey(Project project, String name) {
        // Returns the "portalKey/requestTypeKey" string that CustomerRequestType parses. It
        // returns null when the request type service, the service desk manager or the project's
        // service desk is missing, or when no request type matches.
        RequestTypeService rts = ComponentAccessor.getOSGiComponentInstanceOfType(RequestTypeService.class);
        if (rts == null) {
            return null;
        }
        ServiceDeskManager sdm = ComponentAccessor.getOSGiComponentInstanceOfType(ServiceDeskManager.class);
        if (sdm == null) {
            return null;
        }
        ServiceDesk serviceDesk = sdm.getServiceDeskForProject(project).getOrNull();
        if (serviceDesk == null) {
            return null;
        }
        // we've got ourselves a service desk
        // so now, we need to find the first request
        // type with a matching name
        PortalManager pm;
        // The portal key falls back to the lower-cased project key ("HR" becomes "hr") in four
        // cases: the PortalManager class cannot be loaded, the component is null, the project has
        // no portal, or the portal has no callable getKey.
        try {
            pm = ComponentAccessor.getOSGiComponentInstanceOfType(PortalManager.class);
        } catch (NoClassDefFoundError e) {
            return processPage(project.getKey().toLowerCase(), name, rts, serviceDesk, 0);
        }

        if (pm == null) {
            return processPage(project.getKey().toLowerCase(), name, rts, serviceDesk, 0);
        }
        Portal portal = pm.getPortalForProject(project).getOrNull();
        if (portal == null) {
            return processPage(project.getKey().toLowerCase(), name, rts, serviceDesk, 0);
        }
        try {
            Method getKey = portal.getClass().getMethod("getKey");
            String portalKey = (String) getKey.invoke(portal);
            return processPage(portalKey, name, rts, serviceDesk, 0);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            // if the method doesn't exist
            // fall back to the lower-cased project key
            return processPage(project.getKey().toLowerCase(), name, rts, serviceDesk, 0);
        }
    }

    private String processPage(String portalKey, String name, RequestTypeService rts, ServiceDesk serviceDesk, int start) {
        // Each call fetches one page of at most 100 request types for the service desk, beginning
        // at offset start.
        RequestTypeQuery.Builder builder = rts.newQueryBuilder().serviceDesk(serviceDesk.getId()).pagedRequest(SimplePagedRequest.paged(start, 100));
        try {
            // use reflection to set the override-security flag
            Method requestOverrideSecurity = builder.getClass().getMethod("requestOverrideSecurity", Boolean.class);
            requestOverrideSecurity.invoke(builder, true);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            // flag not available; query without it
        }
        PagedResponse<RequestType> response = rts.getRequestTypes(authenticationContext.getLoggedInUser(), builder.build()).getOrNull();
        if (response == null) {
            return null;
        }

        for (RequestType requestType : response.getResults()) {
            // case matters here
            if (requestType.getName().equals(name)) {
                // The first name match ends the search. Its key is read by reflection, and a
                // missing getKey returns null without looking at any later request types.
                try {
                    // generate the key
                    Method getKey = requestType.getClass().getMethod("getKey");
                    return portalKey + "/" + getKey.invoke(requestType);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
                    return null;
                }
            }
        }
        // Recurses with the next offset, so a match on the third page is found at start 200.
        // Without pagination support, or on the last page, an unmatched name yields null.
        if (supportsPagination && response.hasNextPage()) {
            return processPage(portalKey, name, rts, serviceDesk, start + 100);
        }
        return null;
    }

    @Override
    public Portal getPortal(Issue issue) {
        // PortalManager is tried first. If its class cannot be loaded, PortalService is asked as
        // the logged-in user, and if that class is missing too the result is null.
        try {
            PortalManager portalManager = ComponentAccessor.getOSGiComponentInstanceOfType(PortalManager.class);
            return portalManager.getPortalForProject(issue.getProjectObject()).getOrNull();
        } catch (NoClassDefFoundError e) {
            try {
                PortalService portalService = ComponentAccessor.getOSGiComponentInstanceOfType(PortalService.class);
                return portalService.getPortalForProject(authenticationContext.getLoggedInUser(), issue.getProjectObject()).getOrNull();
            } catch (NoClassDefFoundError e1) {
                return null;
            }
        }
    }

    @Override
    public Set getOrganizations(List<String> values) {
        OrganizationService organizationService = ComponentAccessor.getOSGiComponentInstanceOfType(OrganizationService.class);
        List<String> orgNames = new ArrayList<>();
        Set<CustomerOrganization> result = new HashSet<>(values.size());
        for (String val : values) {
            // Values that are digits only after trimming are looked up as organization ids. Values
            // that are not numeric, or whose id finds nothing, are kept untrimmed as names: ["7",
            // "Acme"] with no organization 7 leaves both "7" and "Acme" to be matched by name.
            if (val.trim().matches("[0-9]+")) {
                CustomerOrganization org = organizationService.getById(authenticationContext.getLoggedInUser(), Integer.parseInt(val.trim())).getOrNull();
                if (org != null) {
                    result.add(org);
                } else {
                    orgNames.add(val);
                }
            } else {
                orgNames.add(val);
            }
        }
        // The name scan removes each matched name from orgNames, so whatever remains afterwards
        // was not found and is listed in the exception.
        processOrgRequestPage(orgNames, result, organizationService, 0);
        if (!orgNames.isEmpty()) {
            throw new IllegalArgumentException("The following Organizations were not found: '" + String.join("','", orgNames) + "'");
        }
        return result;
    }

    void processOrgRequestPage(List<String> orgNames, Set<CustomerOrganization> result, OrganizationService organizationService, int start) {
        // Pages hold 50 organizations and are read as the logged-in user. Names must match
        // exactly, and both orgNames and result are changed in place.
        OrganizationsQuery query = organizationService.newOrganizationsQueryBuilder().pagedRequest(SimplePagedRequest.paged(start, 50)).build();
        PagedResponse<CustomerOrganization> response = organizationService.getOrganizations(authenticationContext.getLoggedInUser(), query).getOrNull();
        for (CustomerOrganization org : response.getResults()) {
            if (orgNames.contains(org.getName())) {
                result.add(org);
                // remove drops one occurrence, so a name given twice needs two organizations with
                // that name. The early return stops paging once every name is matched.
                orgNames.remove(org.getName());
                if (orgNames.isEmpty()) {
                    return;
                }
            }
        }
        // Otherwise the next page is fetched from start + 50, until no page remains.
        if (response.hasNextPage()) {
            processOrgRequestPage(orgNames, result, organizationService, start + 50);
        }
    }

    @Override
    public boolean isJSD4() {
        // This implementation always answers false.
        return false;
    }

    @Override
    public Set<CustomerOrganization> getOrganizationsForUser(ApplicationUser user) {
        log.debug("Getting Organizations for User:" + user.getUsername());
        OrganizationService organizationService = ComponentAccessor.getOSGiComponentInstanceOfType(OrganizationService.class);
        // The query sets no paged request and runs as the given user; only the results of this one
        // response are collected.
        PagedResponse<CustomerOrganization> response = organizationService.getOrganizations(user, organizationService.newOrganizationsQueryBuilder().build()).getOrNull();
        Set<CustomerOrganization> result = new HashSet<>();
        result.addAll(response.getResults());
        log.debug("result:" + result.size());
        return result;
    }

    @Override
    public Set<ApplicationUser> getUsersInOrganization(CustomerOrganization organization) {
        OrganizationService organizationService = ComponentAccessor.getOSGiComponentInstanceOfType(OrganizationService.class);
        // Membership is read as the first active agent, not as the logged-in user.
        ApplicationUser agent = getTheFirstAgent();
        Set<ApplicationUser> result = new HashSet<>();
        int start = 0;
        PagedResponse<ApplicationUser> response;
        // Pages of 50 are read until hasNextPage is false, so 120 members take requests at 0, 50
        // and 100; the set drops repeats.
        do {
            response = organizationService.getUsersInOrganization(agent, organizationService.newUsersInOrganizationQuery().customerOrganization(organization).pagedRequest(SimplePagedRequest.paged(start, 50)).build()).getOrNull();
            result.addAll(response.getResults());
            start += 50;
        } while (response.hasNextPage());
        log.debug("result:" + result.size());
        return result;
    }

    @Override
    public JSDCalendar getCalendarByProjectAndName(Project project, String calendarName) {
        CalendarService calendarService = ComponentAccessor.getOSGiComponentInstanceOfType(CalendarService.class);
        ServiceDeskService serviceDeskService = ComponentAccessor.getOSGiComponentInstanceOfType(ServiceDeskService.class);
        // A project without a service desk raises NoSuchElementException.
        int serviceDeskId = serviceDeskService.getServiceDeskForProject(authenticationContext.getLoggedInUser(), project)
                .getOrThrow(() -> new NoSuchElementException("Could not find service desk instance for this project"))
                .getId();
        List<Calendar> calendars = calendarService.getAll(authenticationContext.getLoggedInUser());
        // A calendar matches when its name is exactly the same and its context entry
        // serviceDeskId, parsed as an integer, equals the desk's id. The parse runs only for
        // calendars whose name already matches, and the first match wins.
        Calendar matchingCalendar = calendars.stream()
                .filter(x -> x.getName().equals(calendarName) && Integer.parseInt(x.getContext().get("serviceDeskId")) == serviceDeskId)
                .findFirst().orElseThrow( () -> new NoSuchElementException("Could not find matching calendar"));

        return convertCalendar(matchingCalendar);
    }

    @Override
    public JSDCalendar getCalendarById(int calendarId) {
        CalendarService calendarService = ComponentAccessor.getOSGiComponentInstanceOfType(CalendarService.class);
        // An unknown id raises NoSuchElementException instead of returning null.
        Calendar calendar = calendarService.get(authenticationContext.getLoggedInUser(), calendarId)
                .getOrThrow(() -> new NoSuchElementException("Could not find matching calendar"));

        return convertCalendar(calendar);
    }
    private JSDCalendar convertCalendar(Calendar calendar){
        // Each working time becomes a JSDWorkingDay flagged true, with its weekday name, start and
        // end. Each holiday keeps its recurring flag, and its date is converted through toDate;
        // serviceDeskId is parsed from the calendar's context.
        return new JSDCalendar(calendar.getId(),
                calendar.getName(),
                Integer.parseInt(calendar.getContext().get("serviceDeskId")),
                calendar.getWorkingTimes().stream()
                        .map(x -> new JSDWorkingDay(x.getWeekday().getName(), x.getStart(), x.getEnd(), true))
                        .collect(Collectors.toList()),
                calendar.getHolidays().stream()
                        .map(x -> new JSDHoliday(x.getDate().toDate(), x.isRecurring()))
                        .collect(Collectors.toList()));
    }
    private ApplicationUser getTheFirstAgent() {
        // Groups of the service desk application role are scanned in the order returned. The first
        // group holding an active user supplies the agent, and null comes back when no group does.
        for (Group jsmGrp : ComponentAccessor.getComponent(ApplicationRoleManager.class)
                .getRole(ApplicationKeys.SERVICE_DESK).get().getGroups()) {
            ApplicationUser firstAgent = ComponentAccessor.getComponent(GroupManager.class).getUsersInGroup(jsmGrp).stream()
                    .filter(agent -> agent.isActive())
                    .findFirst()
                    .orElse(null);
            if (firstAgent != null) {
                return firstAgent;
            }
        }
        return null;
    }
}
