// Stand-in for Jira's projects, versions, components and project roles (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Projects with their issue types, versions and components; project roles whose members (users, and groups through
 * the user directory) are kept per project.
 */
public class Projects implements ProjectManager, VersionManager, ProjectComponentManager, ProjectRoleManager {
    private final AtomicLong ids = new AtomicLong(10000);
    private final Users users;
    private final IssueConstants constants;
    private final Map<Long, ProjectImpl> projects = new LinkedHashMap<>();
    private final Map<Long, VersionImpl> versions = new LinkedHashMap<>();
    private final Map<Long, ComponentImpl> components = new LinkedHashMap<>();
    private final Map<Long, RoleImpl> roles = new LinkedHashMap<>();
    /** role id -> project id -> user keys */
    private final Map<Long, Map<Long, Set<String>>> roleUsers = new LinkedHashMap<>();

    public Projects(Users users, IssueConstants constants) {
        this.users = users;
        this.constants = constants;
        for (String role : new String[]{"Users", "Developers", "Administrators"}) {
            addRole(role);
        }
    }

    class ProjectImpl implements Project {
        private final Long id;
        private final String key;
        private final String name;
        private final String leadKey;
        final List<String> issueTypeIds = new ArrayList<>();
        /** Jira's project type: "business", "software" or "service_desk". */
        String projectType = "business";
        /** The default assignee: 2 = the project lead (a new project's default in Jira), 3 = unassigned. */
        Long assigneeType = 2L;

        ProjectImpl(Long id, String key, String name, String leadKey) {
            this.id = id;
            this.key = key;
            this.name = name;
            this.leadKey = leadKey;
        }

        public Long getId() {
            return id;
        }

        public String getEmail() {
            return null;
        }

        public ProjectTypeKey getProjectTypeKey() {
            return new ProjectTypeKey(projectType);
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public ApplicationUser getProjectLead() {
            return users.getUserByKey(leadKey);
        }

        public Long getAssigneeType() {
            return assigneeType;
        }

        public Collection<IssueType> getIssueTypes() {
            return issueTypeIds.isEmpty() ? constants.getAllIssueTypeObjects()
                    : issueTypeIds.stream().map(constants::getIssueType).collect(Collectors.toList());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Project && id.equals(((Project) o).getId());
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return key;
        }
    }

    class VersionImpl implements Version {
        private final Long id;
        private final String name;
        private final Long projectId;

        VersionImpl(Long id, String name, Long projectId) {
            this.id = id;
            this.name = name;
            this.projectId = projectId;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Long getProjectId() {
            return projectId;
        }

        /**
         * Always false in this stub, so getVersionsArchived always gives an empty list. In Jira a
         * version can be archived.
         */
        public boolean isArchived() {
            return false;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Version && id.equals(((Version) o).getId());
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    class ComponentImpl implements ProjectComponent {
        private final Long id;
        private final String name;
        private final String lead;
        private final long assigneeType;
        private final Long projectId;

        ComponentImpl(Long id, String name, String lead, long assigneeType, Long projectId) {
            this.id = id;
            this.name = name;
            this.lead = lead;
            this.assigneeType = assigneeType;
            this.projectId = projectId;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Long getProjectId() {
            return projectId;
        }

        public ApplicationUser getComponentLead() {
            return lead == null ? null : users.getUserByKey(lead);
        }

        public long getAssigneeType() {
            return assigneeType;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ProjectComponent && id.equals(((ProjectComponent) o).getId());
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static class RoleImpl implements ProjectRole {
        private final Long id;
        private final String name;

        RoleImpl(Long id, String name) {
            this.id = id;
            this.name = name;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ProjectRole && id.equals(((ProjectRole) o).getId());
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    // ---- set-up

    /** A project with the issue types it offers (all when none are named). */
    public synchronized Project addProject(String key, String name, ApplicationUser lead, List<String> issueTypeIds) {
        if (getProjectObjByKey(key) != null) {
            throw new IllegalArgumentException("A project with key " + key + " exists");
        }
        ProjectImpl project = new ProjectImpl(ids.incrementAndGet(), key, name, lead == null ? null : lead.getKey());
        if (issueTypeIds != null) {
            project.issueTypeIds.addAll(issueTypeIds);
        }
        projects.put(project.getId(), project);
        return project;
    }

    /** Sets a project's default assignee (2 = the project lead, 3 = unassigned). */
    public synchronized void setAssigneeType(Project project, Long assigneeType) {
        ((ProjectImpl) project).assigneeType = assigneeType;
    }

    public synchronized ProjectRole addRole(String name) {
        RoleImpl role = new RoleImpl(ids.incrementAndGet(), name);
        roles.put(role.getId(), role);
        return role;
    }

    public synchronized void addRoleUser(ProjectRole role, Project project, ApplicationUser user) {
        roleUsers.computeIfAbsent(role.getId(), r -> new LinkedHashMap<>())
                .computeIfAbsent(project.getId(), p -> new LinkedHashSet<>()).add(user.getKey());
    }

    // ---- ProjectManager

    @Override
    public synchronized Project getProjectObj(Long id) {
        return id == null ? null : projects.get(id);
    }

    public synchronized Project getProjectObjByKey(String key) {
        return projects.values().stream().filter(p -> p.getKey().equals(key)).findFirst().orElse(null);
    }

    @Override
    public Project getProjectByCurrentKey(String key) {
        return getProjectObjByKey(key);
    }

    @Override
    public synchronized List<Project> getProjectObjects() {
        return new ArrayList<>(projects.values());
    }

    // ---- VersionManager

    @Override
    public synchronized Version createVersion(String name, Date startDate, Date releaseDate, String description, Long projectId,
                                              Long scheduleAfterVersion, boolean released) {
        // The dates, description, position and released flag are ignored in this stub. Jira stores
        // them on the new version.
        VersionImpl version = new VersionImpl(ids.incrementAndGet(), name, projectId);
        versions.put(version.getId(), version);
        return version;
    }

    @Override
    public synchronized Version getVersion(Long id) {
        return id == null ? null : versions.get(id);
    }

    @Override
    public synchronized Version getVersion(Long projectId, String versionName) {
        return getVersions(projectId).stream().filter(v -> v.getName().equalsIgnoreCase(versionName)).findFirst().orElse(null);
    }

    @Override
    public synchronized List<Version> getVersions(Long projectId) {
        return versions.values().stream().filter(v -> Objects.equals(v.getProjectId(), projectId)).collect(Collectors.toList());
    }

    @Override
    public synchronized Collection<Version> getVersionsArchived(Project project) {
        return getVersions(project.getId()).stream().filter(Version::isArchived).collect(Collectors.toList());
    }

    // ---- ProjectComponentManager

    @Override
    public synchronized ProjectComponent create(String name, String description, String lead, long assigneeType, Long projectId) {
        // The description is ignored in this stub. Jira's components keep it.
        ComponentImpl component = new ComponentImpl(ids.incrementAndGet(), name, lead, assigneeType, projectId);
        components.put(component.getId(), component);
        return component;
    }

    @Override
    public synchronized ProjectComponent getProjectComponent(Long id) {
        return id == null ? null : components.get(id);
    }

    @Override
    public synchronized ProjectComponent findByComponentName(Long projectId, String componentName) {
        return findAllForProject(projectId).stream().filter(c -> c.getName().equalsIgnoreCase(componentName)).findFirst().orElse(null);
    }

    @Override
    public synchronized Collection<ProjectComponent> findAllForProject(Long projectId) {
        return components.values().stream().filter(c -> Objects.equals(c.getProjectId(), projectId)).collect(Collectors.toList());
    }

    // ---- ProjectRoleManager

    @Override
    public synchronized Collection<ProjectRole> getProjectRoles() {
        return new ArrayList<>(roles.values());
    }

    public synchronized Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project) {
        return roles.values().stream().filter(r -> isUserInProjectRole(user, r, project)).collect(Collectors.toList());
    }

    @Override
    public synchronized ProjectRole getProjectRole(Long id) {
        return id == null ? null : roles.get(id);
    }

    @Override
    public synchronized ProjectRole getProjectRole(String name) {
        return roles.values().stream().filter(r -> r.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public synchronized boolean isUserInProjectRole(ApplicationUser user, ProjectRole projectRole, Project project) {
        return user != null && getProjectRoleActors(projectRole, project).contains(user);
    }

    @Override
    public synchronized ProjectRoleActors getProjectRoleActors(ProjectRole projectRole, Project project) {
        Set<ApplicationUser> members = new LinkedHashSet<>();
        if (projectRole != null && project != null) {
            // Only users added with addRoleUser count as members in this stub. Jira also counts
            // the users of groups that are actors of the role.
            for (String key : roleUsers.getOrDefault(projectRole.getId(), Map.of()).getOrDefault(project.getId(), Set.of())) {
                members.add(users.getUserByKey(key));
            }
        }
        return new ProjectRoleActors() {
            public Set<ApplicationUser> getApplicationUsers() {
                return members;
            }

            public boolean contains(ApplicationUser user) {
                return members.contains(user);
            }
        };
    }
}
