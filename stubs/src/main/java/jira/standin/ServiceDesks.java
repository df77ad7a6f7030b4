// Stand-in for Jira Service Management (service desks, portals, request types, organizations, working-hours calendars) and Jira's applications (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugins.workinghours.api.calendar.Calendar;
import com.atlassian.jira.plugins.workinghours.api.calendar.CalendarService;
import com.atlassian.jira.plugins.workinghours.api.calendar.Holiday;
import com.atlassian.jira.plugins.workinghours.api.calendar.Weekday;
import com.atlassian.jira.plugins.workinghours.api.calendar.WorkingTime;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.ServiceDeskService;
import com.atlassian.servicedesk.api.ServiceDeskServiceException;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.organization.OrganizationsQuery;
import com.atlassian.servicedesk.api.organization.UsersInOrganizationQuery;
import com.atlassian.servicedesk.api.portal.Portal;
import com.atlassian.servicedesk.api.portal.PortalManager;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.atlassian.servicedesk.api.requesttype.RequestTypeQuery;
import com.atlassian.servicedesk.api.requesttype.RequestTypeService;
import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import com.atlassian.servicedesk.api.util.paging.SimplePagedRequest;

import io.atlassian.fugue.Either;
import io.atlassian.fugue.Option;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.LocalDate;

/**
 * Service desks (one per project, each with its portal), their request types, customer organizations and
 * working-hours calendars. An issue's request type is its "Customer Request Type" field ("portal key/request type
 * key"). The Jira Service Management application counts as installed once a service desk exists; its agents are the
 * members of jira-servicedesk-users.
 */
public class ServiceDesks implements ServiceDeskManager, ServiceDeskService, PortalManager, RequestTypeService, OrganizationService,
        CalendarService, ApplicationManager, ApplicationRoleManager {
    public static final String VERSION = "4.22.0";
    public static final String AGENTS = "jira-servicedesk-users";
    public static final String REQUEST_TYPE_FIELD_TYPE = "com.atlassian.servicedesk:vp-origin";

    private final Users users;
    private final Fields fields;
    private final List<Desk> desks = new ArrayList<>();
    private final List<Type> requestTypes = new ArrayList<>();
    private final List<Organization> organizations = new ArrayList<>();
    private final List<WorkCalendar> calendars = new ArrayList<>();

    public ServiceDesks(Users users, Fields fields) {
        this.users = users;
        this.fields = fields;
    }

    public static class Desk implements ServiceDesk, Portal {
        private final int id;
        private final Project project;

        Desk(int id, Project project) {
            this.id = id;
            this.project = project;
        }

        public int getId() {
            return id;
        }

        public long getProjectId() {
            return project.getId();
        }

        public String getKey() {
            return project.getKey().toLowerCase();
        }
    }

    public static class Type implements RequestType {
        private final int id;
        private final String key;
        private final String name;
        private final Desk desk;

        Type(int id, String key, String name, Desk desk) {
            this.id = id;
            this.key = key;
            this.name = name;
            this.desk = desk;
        }

        public int getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public int getServiceDeskId() {
            return desk.getId();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static class Organization implements CustomerOrganization {
        private final int id;
        private final String name;
        final Set<String> memberKeys = new LinkedHashSet<>();

        Organization(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CustomerOrganization && id == ((CustomerOrganization) o).getId();
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static class WorkCalendar implements Calendar {
        private final int id;
        private final String name;
        private final int deskId;
        final List<WorkingTime> workingTimes = new ArrayList<>();
        final List<Holiday> holidays = new ArrayList<>();

        WorkCalendar(int id, String name, int deskId) {
            this.id = id;
            this.name = name;
            this.deskId = deskId;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getContext() {
            return Map.of("serviceDeskId", String.valueOf(deskId));
        }

        public List<WorkingTime> getWorkingTimes() {
            return workingTimes;
        }

        public List<Holiday> getHolidays() {
            return holidays;
        }
    }

    /** One page of results, as JSM pages them. */
    private static <T> PagedResponse<T> page(List<T> all, PagedRequest request) {
        int start = Math.min(request.getStart(), all.size());
        int end = Math.min(all.size(), start + request.getLimit());
        List<T> results = new ArrayList<>(all.subList(start, end));
        return new PagedResponse<T>() {
            public List<T> getResults() {
                return results;
            }

            public boolean hasNextPage() {
                return end < all.size();
            }

            public Optional<T> findFirst() {
                return results.stream().findFirst();
            }
        };
    }

    // ---- set-up

    public synchronized ServiceDesk addServiceDesk(Project project) {
        Desk desk = new Desk(desks.size() + 1, project);
        desks.add(desk);
        users.createGroup(AGENTS);
        if (fields.getCustomFieldObjects().stream().noneMatch(f -> REQUEST_TYPE_FIELD_TYPE.equals(f.getCustomFieldType().getKey()))) {
            fields.addCustomField("Customer Request Type", REQUEST_TYPE_FIELD_TYPE, null);
        }
        return desk;
    }

    public synchronized RequestType addRequestType(Project project, String key, String name) {
        Type type = new Type(requestTypes.size() + 1, key, name, desk(project));
        requestTypes.add(type);
        return type;
    }

    public synchronized CustomerOrganization addOrganization(String name, List<ApplicationUser> members) {
        Organization organization = new Organization(organizations.size() + 1, name);
        members.forEach(member -> organization.memberKeys.add(member.getKey()));
        organizations.add(organization);
        return organization;
    }

    /** A calendar of a service desk: working hours (9 to 17) on the given weekdays, and holidays (yyyy-MM-dd, recurring or not). */
    public synchronized Calendar addCalendar(Project project, String name, List<String> workingDays, Map<String, Boolean> holidays) {
        WorkCalendar calendar = new WorkCalendar(calendars.size() + 1, name, desk(project).getId());
        for (Weekday day : Weekday.values()) {
            boolean working = workingDays.stream().anyMatch(d -> d.equalsIgnoreCase(day.getName()));
            calendar.workingTimes.add(new WorkingTime() {
                public Weekday getWeekday() {
                    return day;
                }

                public Long getStart() {
                    return 9 * 3600_000L;
                }

                public Long getEnd() {
                    return 17 * 3600_000L;
                }

                public boolean getDisabled() {
                    return !working;
                }
            });
        }
        holidays.forEach((date, recurring) -> calendar.holidays.add(new Holiday() {
            public LocalDate getDate() {
                return LocalDate.parse(date);
            }

            public boolean isRecurring() {
                return recurring;
            }
        }));
        calendars.add(calendar);
        return calendar;
    }

    private Desk desk(Project project) {
        return desks.stream().filter(d -> project != null && d.getProjectId() == project.getId()).findFirst()
                .orElseThrow(() -> new ServiceDeskServiceException("No service desk for project " + project));
    }

    // ---- ServiceDeskManager, ServiceDeskService, PortalManager

    @Override
    public synchronized ServiceDesk getServiceDeskForProject(Project project) {
        return desk(project);
    }

    @Override
    public ServiceDesk getServiceDeskForProject(ApplicationUser user, Project project) {
        return getServiceDeskForProject(project);
    }

    @Override
    public synchronized Portal getPortalForProject(Project project) {
        return desk(project);
    }

    // ---- RequestTypeService

    @Override
    public RequestTypeQuery.Builder newQueryBuilder() {
        return new RequestTypeQuery.Builder() {
            private Long issue;
            private Integer serviceDesk;
            private PagedRequest pagedRequest = SimplePagedRequest.paged(0, 50);

            public RequestTypeQuery.Builder issue(long issueId) {
                issue = issueId;
                return this;
            }

            public RequestTypeQuery.Builder serviceDesk(int serviceDeskId) {
                serviceDesk = serviceDeskId;
                return this;
            }

            public RequestTypeQuery.Builder pagedRequest(PagedRequest request) {
                pagedRequest = request;
                return this;
            }

            public RequestTypeQuery.Builder isValid(boolean valid) {
                return this;
            }

            // Ignored, since this stub checks no permissions, so every query runs as if security
            // were overridden; in Jira, without the override, the user's permissions limit the
            // result.
            public RequestTypeQuery.Builder requestOverrideSecurity(boolean override) {
                return this;
            }

            public RequestTypeQuery build() {
                Long issueId = issue;
                Integer deskId = serviceDesk;
                PagedRequest request = pagedRequest;
                return new RequestTypeQuery() {
                    public Optional<Long> issue() {
                        return Optional.ofNullable(issueId);
                    }

                    public Optional<Integer> serviceDesk() {
                        return Optional.ofNullable(deskId);
                    }

                    public PagedRequest pagedRequest() {
                        return request;
                    }
                };
            }
        };
    }

    @Override
    public synchronized PagedResponse<RequestType> getRequestTypes(ApplicationUser user, RequestTypeQuery query) {
        List<RequestType> matching = new ArrayList<>();
        RequestType ofIssue = query.issue().map(id -> getRequestTypeForIssueOverrideSecurity(issueById(id))).orElse(null);
        for (Type type : requestTypes) {
            if (query.serviceDesk().map(id -> id == type.getServiceDeskId()).orElse(true)
                    && (query.issue().isEmpty() || type == ofIssue)) {
                matching.add(type);
            }
        }
        return page(matching, query.pagedRequest());
    }

    private Issue issueById(Long id) {
        return com.atlassian.jira.component.ComponentAccessor.getIssueManager().getIssueObject(id);
    }

    /** The request type named by the issue's Customer Request Type field. */
    public synchronized RequestType getRequestTypeForIssueOverrideSecurity(Issue issue) {
        CustomField field = fields.getCustomFieldObjects().stream()
                .filter(f -> REQUEST_TYPE_FIELD_TYPE.equals(f.getCustomFieldType().getKey())).findFirst().orElse(null);
        Object origin = issue == null || field == null ? null : issue.getCustomFieldValue(field);
        if (origin == null || !origin.toString().contains("/")) {
            return null;
        }
        String[] parts = origin.toString().split("/", 2);
        return requestTypes.stream().filter(t -> t.desk.getKey().equals(parts[0]) && t.getKey().equals(parts[1])).findFirst().orElse(null);
    }

    // ---- OrganizationService

    @Override
    public synchronized CustomerOrganization getById(ApplicationUser user, int organizationId) {
        return organizations.stream().filter(o -> o.getId() == organizationId).findFirst()
                .orElseThrow(() -> new ServiceDeskServiceException("No organization with id " + organizationId));
    }

    @Override
    public OrganizationsQuery.Builder newOrganizationsQueryBuilder() {
        return new OrganizationsQuery.Builder() {
            private Integer serviceDeskId;
            private PagedRequest pagedRequest = SimplePagedRequest.paged(0, 50);

            public OrganizationsQuery.Builder pagedRequest(PagedRequest request) {
                pagedRequest = request;
                return this;
            }

            public OrganizationsQuery build() {
                Integer deskId = serviceDeskId;
                PagedRequest request = pagedRequest;
                return new OrganizationsQuery() {
                    public PagedRequest pagedRequest() {
                        return request;
                    }
                };
            }
        };
    }

    /** Agents and administrators see every organization; a customer sees the organizations they belong to. */
    @Override
    public synchronized PagedResponse<CustomerOrganization> getOrganizations(ApplicationUser user, OrganizationsQuery query) {
        boolean agent = user != null && (users.isUserInGroup(user, AGENTS) || users.isUserInGroup(user, Users.ADMINISTRATORS));
        List<CustomerOrganization> visible = organizations.stream()
                .filter(o -> agent || user != null && o.memberKeys.contains(user.getKey())).collect(Collectors.toList());
        return page(visible, query.pagedRequest());
    }

    @Override
    public UsersInOrganizationQuery.Builder newUsersInOrganizationQuery() {
        return new UsersInOrganizationQuery.Builder() {
            private CustomerOrganization organization;
            private PagedRequest pagedRequest = SimplePagedRequest.paged(0, 50);

            public UsersInOrganizationQuery.Builder customerOrganization(CustomerOrganization o) {
                organization = o;
                return this;
            }

            public UsersInOrganizationQuery.Builder pagedRequest(PagedRequest request) {
                pagedRequest = request;
                return this;
            }

            public UsersInOrganizationQuery build() {
                CustomerOrganization o = organization;
                PagedRequest request = pagedRequest;
                return new UsersInOrganizationQuery() {
                    public CustomerOrganization customerOrganization() {
                        return o;
                    }

                    public PagedRequest pagedRequest() {
                        return request;
                    }
                };
            }
        };
    }

    @Override
    public synchronized PagedResponse<ApplicationUser> getUsersInOrganization(ApplicationUser user, UsersInOrganizationQuery query) {
        Organization organization = (Organization) getById(user, query.customerOrganization().getId());
        return page(organization.memberKeys.stream().map(users::getUserByKey).filter(Objects::nonNull).collect(Collectors.toList()), query.pagedRequest());
    }

    // ---- CalendarService

    @Override
    public synchronized List<Calendar> getAll(ApplicationUser user) {
        return new ArrayList<>(calendars);
    }

    @Override
    public synchronized Either<String, Calendar> get(ApplicationUser user, int calendarId) {
        return calendars.stream().filter(c -> c.getId() == calendarId).findFirst()
                .<Either<String, Calendar>>map(Either::right).orElse(Either.left("No calendar with id " + calendarId));
    }

    // ---- ApplicationManager, ApplicationRoleManager

    @Override
    public synchronized Option<Application> getApplication(ApplicationKey key) {
        if (!ApplicationKeys.SERVICE_DESK.equals(key) || desks.isEmpty()) {
            return Option.none();
        }
        return Option.some(new Application() {
            // A fixed version, whereas Jira reports the version of the installed application.
            public String getVersion() {
                return VERSION;
            }
        });
    }

    @Override
    public synchronized Option<ApplicationRole> getRole(ApplicationKey key) {
        if (!ApplicationKeys.SERVICE_DESK.equals(key) || desks.isEmpty()) {
            return Option.none();
        }
        Group agents = users.getGroup(AGENTS);
        return Option.some(new ApplicationRole() {
            // Only the agents group, whereas Jira gives whatever groups are configured for the
            // role.
            public Set<Group> getGroups() {
                return Set.of(agents);
            }
        });
    }
}
