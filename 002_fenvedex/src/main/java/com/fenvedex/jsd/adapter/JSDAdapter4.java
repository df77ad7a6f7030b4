/*
 * Adapts the plugin's requests to Jira Service Management APIs: it resolves an issue's request
 * type, builds portal/request-type keys, and looks up portals, organizations and their members,
 * and service desk calendars. Services are fetched from ComponentAccessor inside the methods that
 * use them, and the only stored state is the authentication context. Most queries run as the
 * logged-in user, but listing organizations for a user runs as that user, and listing an
 * organization's members runs as the first active agent. Paged results are walked either
 * recursively (processPage, processOrgRequestPage) or in do-while loops. Several lookups turn
 * failures into null or into the caller's own value.
 */
package com.fenvedex.jsd.adapter;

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
import com.atlassian.servicedesk.api.ServiceDeskServiceException;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.organization.OrganizationsQuery;
import com.atlassian.servicedesk.api.portal.Portal;
import com.atlassian.servicedesk.api.portal.PortalManager;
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
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSDAdapter4 implements JSDAdapter{
    private final JiraAuthenticationContext authenticationContext;
    private Logger log = LoggerFactory.getLogger(JSDAdapter4.class);

    public JSDAdapter4(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    /**
     * Wraps the issue's first request type together with value in a CustomerRequestType. When the
     * service is unavailable, the lookup throws or the issue has no request type, value comes back
     * unchanged.
     */
    @Override
    public Object getRequestType(Issue issue, Object value) {
        @SuppressWarnings("unchecked")
        RequestTypeService rts = ComponentAccessor.getOSGiComponentInstanceOfType(RequestTypeService.class);
        if (rts == null) {
            return value; // JSD not installed - just keep that value
        }
        RequestTypeQuery requestTypeQuery =
                rts.newQueryBuilder()
                        .issue(issue.getId())
                        .requestOverrideSecurity(true)
                        .build();
        Optional<RequestType> first;
        // Any exception from the lookup is treated as no match rather than passed on.
        try {
            first = rts.getRequestTypes(authenticationContext.getLoggedInUser(), requestTypeQuery).findFirst();
        } catch (Exception e) {
            return value;
        }
        if (first.isPresent()) {
            return new CustomerRequestType(first.get(), value);
        }
        return value;
    }

    /**
     * Returns portalKey/requestTypeKey for the request type called name in the project's service
     * desk, or null when a service, the service desk or a match is missing. The portal part falls
     * back to the project key in lower case, so HR gives hr.
     */
    @Override
    public String getVpOriginKey(Project project, String name) {
        @SuppressWarnings("unchecked")
        RequestTypeService rts = ComponentAccessor.getOSGiComponentInstanceOfType(RequestTypeService.class);
        if (rts == null) return null;

        @SuppressWarnings("unchecked")
        ServiceDeskManager sdm = ComponentAccessor.getOSGiComponentInstanceOfType(ServiceDeskManager.class);
        if (sdm == null) return null;

        ServiceDesk serviceDesk;
        try {
            serviceDesk = sdm.getServiceDeskForProject(project);
        } catch (Exception e) {
            return null;
        }
        PortalManager pm;
        // NoClassDefFoundError is caught because the PortalManager class itself may fail to load;
        // the lookup then continues with the project-key fallback.
        try {
            pm = ComponentAccessor.getOSGiComponentInstanceOfType(PortalManager.class);
        } catch (NoClassDefFoundError e) {
            return processPage(project.getKey().toLowerCase(), name, rts, serviceDesk, 0);
        }

        if (pm == null) {
            log.error("Could not find PortalManager. Revert to project key");
            return processPage(project.getKey().toLowerCase(), name, rts, serviceDesk, 0);
        }
        try {
            final Portal portal = pm.getPortalForProject(project);
            //noinspection ConstantConditions
            final Method getKey = portal.getClass().getMethod("getKey");
            final String portalKey = (String) getKey.invoke(portal);
            return processPage(portalKey, name, rts, serviceDesk, 0);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ServiceDeskServiceException e) {
            log.error("Error while getting portal key", e);
            return processPage(project.getKey().toLowerCase(), name, rts, serviceDesk, 0);
        }
    }

    /**
     * Searches the service desk's valid request types 100 at a time from offset start, recursing
     * with start + 100 while pages remain, so each page adds a stack frame. Names are compared
     * exactly and case-sensitively, and the first match wins.
     */
    private String processPage(String portalKey, String name, RequestTypeService rts, ServiceDesk serviceDesk, int start) {
        RequestTypeQuery.Builder builder = rts.newQueryBuilder()
                .serviceDesk(serviceDesk.getId())
                .pagedRequest(SimplePagedRequest.paged(start, 100))
                .isValid(true)
                .requestOverrideSecurity(true);
        PagedResponse<RequestType> response;
        // A failed or null response gives null, the same result as no match.
        try {
            response = rts.getRequestTypes(authenticationContext.getLoggedInUser(), builder.build());
        } catch (Exception e) {
            return null;
        }
        if (response == null) {
            return null;
        }
        for (RequestType requestType : response.getResults()) {
            if (requestType.getName().equals(name)) {
                try {
                    // Portal key hr and request type key leave give hr/leave. A reflection failure
                    // returns null without checking later types or pages.
                    @SuppressWarnings("ConstantConditions")
                    final Method getKey = requestType.getClass().getMethod("getKey");
                    return portalKey + "/" + getKey.invoke(requestType);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    return null;
                }
            }
        }
        if (response.hasNextPage()) {
            return processPage(portalKey, name, rts, serviceDesk, start + 100);
        }
        return null;
    }

    /**
     * Returns the portal of the issue's project, or null if anything throws, including the
     * NullPointerException raised when no PortalManager is found.
     */
    @Override
    public Portal getPortal(Issue issue) {
        PortalManager portalManager = ComponentAccessor.getOSGiComponentInstanceOfType(PortalManager.class);
        try {
            return portalManager.getPortalForProject(issue.getProjectObject());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves each entry as a numeric organization id or, failing that, as an organization name.
     * Throws IllegalArgumentException listing every entry that resolved neither way.
     */
    @Override
    public Set<CustomerOrganization> getOrganizations(List<String> values) {
        OrganizationService organizationService = ComponentAccessor.getOSGiComponentInstanceOfType(OrganizationService.class);
        List<String> orgNames = new ArrayList<>();
        Set<CustomerOrganization> result = new HashSet<>(values.size());
        for (String val : values) {
            // Only entries that are all digits after trimming are tried as ids. An unknown or
            // failing id is retried as a name, so an organization named 42 is still found.
            if (val.trim().matches("[0-9]+")) {
                try {
                    CustomerOrganization org = organizationService.getById(authenticationContext.getLoggedInUser(), Integer.parseInt(val.trim()));
                    if (org != null) {
                        result.add(org);
                    } else {
                        orgNames.add(val);
                    }
                } catch (ServiceDeskServiceException e) {
                    orgNames.add(val);
                }
            } else {
                // Names are queued untrimmed and later compared exactly, so surrounding spaces
                // prevent a match.
                orgNames.add(val);
            }
        }
        // Found names are removed from orgNames, so whatever remains afterwards is reported as not
        // found.
        processOrgRequestPage(orgNames, result, organizationService, 0);

        if (!orgNames.isEmpty()) {
            throw new IllegalArgumentException("The following Organizations were not found: '" + String.join("','", orgNames) + "'");
        }

        return result;
    }

    /**
     * Pages through organizations visible to the logged-in user 50 at a time (offsets 0, 50, 100
     * and so on), moving each pending name's organization into result. Both collections belong to
     * the caller and are changed in place. Returns as soon as no names remain, otherwise recurses
     * while pages remain.
     */
    void processOrgRequestPage(List<String> orgNames, Set<CustomerOrganization> result, OrganizationService organizationService, int start) {
        OrganizationsQuery query =
                organizationService
                        .newOrganizationsQueryBuilder()
                        .pagedRequest(SimplePagedRequest.paged(start, 50))
                        .build();

        PagedResponse<CustomerOrganization> response = organizationService.getOrganizations(authenticationContext.getLoggedInUser(), query);
        for (CustomerOrganization org : response.getResults()) {
            if (orgNames.contains(org.getName())) {
                result.add(org);
                orgNames.remove(org.getName());
                if (orgNames.isEmpty()) {
                    return;
                }
            }
        }
        if (response.hasNextPage()) {
            processOrgRequestPage(orgNames, result, organizationService, start + 50);
        }
    }

    /**
     * Reports true unconditionally for this adapter.
     */
    @Override
    public boolean isJSD4() {
        return true;
    }

    /**
     * Collects all organizations returned for user, querying as that user. The do-while fetches
     * the first page unconditionally and advances by 50 while hasNextPage is true.
     */
    @Override
    public Set<CustomerOrganization> getOrganizationsForUser(ApplicationUser user){
        log.debug("Getting Organizations For User:"+user.getUsername());
        OrganizationService organizationService = ComponentAccessor.getOSGiComponentInstanceOfType(OrganizationService.class);
        Set<CustomerOrganization> result= new HashSet<>();
        int start = 0;
        PagedResponse<CustomerOrganization> response;
        do {
            response = organizationService.getOrganizations(
                    user,
                    organizationService.newOrganizationsQueryBuilder()
                            .pagedRequest(SimplePagedRequest.paged(start, 50))
                            .build());
            result.addAll(response.getResults());
            start += 50;
        } while (response.hasNextPage());
        log.debug("Getting Organizations For User result:"+result.size());

        return result;

    }
    
    /**
     * Gathers the organization's members in pages of 50, querying as the first active agent rather
     * than the logged-in user. That agent is null when no service desk group has an active member.
     */
    @Override
    public Set<ApplicationUser> getUsersInOrganization(CustomerOrganization organization){
        OrganizationService organizationService = ComponentAccessor.getOSGiComponentInstanceOfType(OrganizationService.class);
        ApplicationUser agent = getTheFirstAgent();
        Set<ApplicationUser> result= new HashSet<>();
        int start = 0;
        PagedResponse<ApplicationUser> response;
        do {
            response = organizationService.getUsersInOrganization(
        	    agent,
        	    organizationService.newUsersInOrganizationQuery()
        	        .customerOrganization(organization)
        	        .pagedRequest(SimplePagedRequest.paged(start, 50))
        	        .build()
        	);
            result.addAll(response.getResults());
            start += 50;
        } while (response.hasNextPage());
        log.debug("result:"+result.size());
        return result;
    }

    /**
     * Returns the calendar named calendarName whose context serviceDeskId equals the project's
     * service desk id. The first match is used, and no match throws NoSuchElementException.
     */
    @Override
    public JSDCalendar getCalendarByProjectAndName(Project project, String calendarName) {
        CalendarService calendarService = ComponentAccessor.getOSGiComponentInstanceOfType(CalendarService.class);
        ServiceDeskService serviceDeskService = ComponentAccessor.getOSGiComponentInstanceOfType(ServiceDeskService.class);
        int serviceDeskId = serviceDeskService.getServiceDeskForProject(authenticationContext.getLoggedInUser(), project).getId();
        List<Calendar> calendars = calendarService.getAll(authenticationContext.getLoggedInUser());
        // The name test short-circuits first, so serviceDeskId is parsed only for calendars with
        // the requested name; a non-numeric value there throws NumberFormatException.
        Calendar matchingCalendar = calendars.stream().filter(x->x.getName().equals(calendarName) && Integer.parseInt(x.getContext().get("serviceDeskId"))==serviceDeskId).findFirst().orElseThrow(()-> new NoSuchElementException("Could not find matching calendar"));
        return convertCalendar(matchingCalendar);
    }

    @Override
    public JSDCalendar getCalendarById(int calendarId) {
        CalendarService calendarService = ComponentAccessor.getOSGiComponentInstanceOfType(CalendarService.class);
        // An empty result from the service becomes NoSuchElementException.
        Calendar calendar = calendarService.get(authenticationContext.getLoggedInUser(), calendarId).getOrThrow(()->new NoSuchElementException("Could not find matching calendar"));
        return convertCalendar(calendar);
    }

    /**
     * Copies the calendar into the plugin's model. The working flag is the inverse of getDisabled,
     * weekday names are parsed by JSDWorkingDay, and each holiday keeps its date and recurring
     * flag.
     */
    private JSDCalendar convertCalendar(Calendar calendar){
        return new JSDCalendar(
                calendar.getId(),
                calendar.getName(),
                Integer.parseInt(calendar.getContext().get("serviceDeskId")),
                calendar.getWorkingTimes().stream().map(x->new JSDWorkingDay(x.getWeekday().getName(), x.getStart(), x.getEnd(), !x.getDisabled())).collect(Collectors.toList()),
                calendar.getHolidays().stream().map(x->new JSDHoliday(x.getDate().toDate(), x.isRecurring())).collect(Collectors.toList())
        );
    }
    
    /**
     * Walks the service desk role's groups in order and returns the first active user of the first
     * group that has one, or null if none does.
     */
    private ApplicationUser getTheFirstAgent() {
        for (Group jsmGrp : ComponentAccessor.getComponent(ApplicationRoleManager.class)
               .getRole(ApplicationKeys.SERVICE_DESK)
               .get().getGroups()) {
          ApplicationUser firstAgent = 
              ComponentAccessor.getComponent(GroupManager.class).getUsersInGroup(jsmGrp).stream()
              .filter(agent->agent.isActive())
              .findFirst()
              .orElse(null);
          if(firstAgent!=null) 
        	  return firstAgent;
        }
        return null;
    }
}
