// Stand-in for Jira's user and group directory and global permissions (the plug-in's host), kept in memory.
package jira.standin;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.jira.user.util.UserManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/** Users by key, groups with their members; a global permission is granted to the groups Jira grants it to. */
public class Users implements GlobalPermissionManager, UserManager, GroupManager, UserPropertyManager, UserKeyService, UserSearchService {
    public static final String ADMINISTRATORS = "jira-administrators";
    public static final String SYSTEM_ADMINISTRATORS = "jira-system-administrators";
    public static final String USERS = "jira-software-users";

    private final AtomicLong ids = new AtomicLong(10000);
    private final Map<String, StandinUser> usersByKey = new LinkedHashMap<>();
    private final Map<String, Set<String>> groupMembers = new LinkedHashMap<>();
    private final Map<GlobalPermissionKey, Set<String>> permissionGroups = new LinkedHashMap<>();
    private final Map<String, PropertySet> userProperties = new LinkedHashMap<>();

    public Users() {
        grant(GlobalPermissionKey.ADMINISTER, ADMINISTRATORS);
        grant(GlobalPermissionKey.SYSTEM_ADMIN, SYSTEM_ADMINISTRATORS);
        grant(GlobalPermissionKey.USE, USERS);
    }

    public synchronized StandinUser createUser(String name, String displayName, String email) {
        StandinUser user = new StandinUser(ids.incrementAndGet(), name, displayName, email);
        usersByKey.put(user.getKey(), user);
        addToGroup(user, USERS);
        return user;
    }

    @Override
    public synchronized StandinUser getUserByKey(String key) {
        return key == null ? null : usersByKey.get(key);
    }

    @Override
    public synchronized StandinUser getUserByName(String name) {
        if (name == null) {
            return null;
        }
        return usersByKey.values().stream().filter(u -> u.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** As Jira does for a key it does not know: a placeholder user that is not active. */
    @Override
    public synchronized ApplicationUser getUserByKeyEvenWhenUnknown(String key) {
        return key == null ? null : getUserByKey(key) != null ? getUserByKey(key) : unknown(key);
    }

    @Override
    public synchronized ApplicationUser getUserByNameEvenWhenUnknown(String name) {
        return name == null ? null : getUserByName(name) != null ? getUserByName(name) : unknown(name);
    }

    /**
     * The placeholder's key is lower-cased; Jira keeps the unknown key as given.
     */
    private static ApplicationUser unknown(String name) {
        StandinUser user = new StandinUser(null, name, name, null);
        user.setActive(false);
        return user;
    }

    public synchronized void createGroup(String group) {
        groupMembers.computeIfAbsent(group, g -> new LinkedHashSet<>());
    }

    public synchronized boolean groupExists(String group) {
        return groupMembers.containsKey(group);
    }

    public synchronized void addToGroup(ApplicationUser user, String group) {
        groupMembers.computeIfAbsent(group, g -> new LinkedHashSet<>()).add(user.getKey());
    }

    /**
     * Group names match case-sensitively here; Jira's user directories ignore case in group names.
     */
    @Override
    public synchronized boolean isUserInGroup(ApplicationUser user, String group) {
        return user != null && groupMembers.getOrDefault(group, Set.of()).contains(user.getKey());
    }

    @Override
    public synchronized List<String> getGroupNamesForUser(ApplicationUser user) {
        List<String> groups = new ArrayList<>();
        groupMembers.forEach((group, members) -> {
            if (user != null && members.contains(user.getKey())) {
                groups.add(group);
            }
        });
        return groups;
    }

    @Override
    public synchronized String getUsernameForKey(String key) {
        StandinUser user = getUserByKey(key);
        return user != null ? user.getName() : null;
    }

    @Override
    public synchronized List<ApplicationUser> getUsersInGroup(String group) {
        List<ApplicationUser> users = new ArrayList<>();
        for (String key : groupMembers.getOrDefault(group, Set.of())) {
            users.add(usersByKey.get(key));
        }
        return users;
    }

    @Override
    public synchronized Collection<String> getUserNamesInGroup(String group) {
        List<String> names = new ArrayList<>();
        getUsersInGroup(group).forEach(user -> names.add(user.getName()));
        return names;
    }

    public synchronized void grant(GlobalPermissionKey permission, String group) {
        createGroup(group);
        permissionGroups.computeIfAbsent(permission, p -> new LinkedHashSet<>()).add(group);
    }

    @Override
    public synchronized boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user) {
        if (user == null) {
            return false;
        }
        for (String group : permissionGroups.getOrDefault(permissionKey, Set.of())) {
            if (isUserInGroup(user, group)) {
                return true;
            }
        }
        // as in Jira, a system administrator is an administrator too
        return GlobalPermissionKey.ADMINISTER.equals(permissionKey) && hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user);
    }

    /** A group of the directory (null when there is none by that name). */
    @Override
    public synchronized Group getGroup(String name) {
        if (name == null || !groupMembers.containsKey(name)) {
            return null;
        }
        return new Group() {
            public String getName() {
                return name;
            }

            public int compareTo(Group other) {
                return name.compareToIgnoreCase(other.getName());
            }

            @Override
            public boolean equals(Object o) {
                return o instanceof Group && name.equals(((Group) o).getName());
            }

            @Override
            public int hashCode() {
                return name.hashCode();
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    @Override
    public synchronized Collection<ApplicationUser> getUsersInGroup(Group group) {
        return getUsersInGroup(group.getName());
    }

    @Override
    public synchronized PropertySet getPropertySet(ApplicationUser user) {
        return userProperties.computeIfAbsent(user.getKey(), k -> memoryPropertySet());
    }

    /** An empty property set kept in memory. */
    static PropertySet memoryPropertySet() {
        MemoryPropertySet propertySet = new MemoryPropertySet();
        propertySet.init(new HashMap<>(), new HashMap<>());
        return propertySet;
    }

    /** Active users whose name or display name (or e-mail, when allowed) starts with the query, ignoring case. */
    @Override
    public synchronized List<ApplicationUser> findUsers(String query, UserSearchParams params) {
        String prefix = query == null ? "" : query.trim().toLowerCase();
        List<ApplicationUser> found = new ArrayList<>();
        if (prefix.isEmpty() && !params.allowEmptyQuery()) {
            return found;
        }
        for (StandinUser user : usersByKey.values()) {
            boolean matches = user.getName().toLowerCase().startsWith(prefix) || user.getDisplayName().toLowerCase().startsWith(prefix)
                    || params.canMatchEmail() && user.getEmailAddress() != null && user.getEmailAddress().toLowerCase().startsWith(prefix);
            if (user.isActive() && matches) {
                found.add(user);
            }
        }
        return found;
    }
}
