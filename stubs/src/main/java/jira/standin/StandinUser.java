// Stand-in for a Jira user (the plug-in's host): what the stand-in's user store keeps of one user.
package jira.standin;

import com.atlassian.jira.user.ApplicationUser;

public class StandinUser implements ApplicationUser {
    private final Long id;
    private final String key;
    private final String name;
    private String displayName;
    private String emailAddress;
    private boolean active = true;

    public StandinUser(Long id, String name, String displayName, String emailAddress) {
        this.id = id;
        // The key here is always the lower-cased name; a Jira user's key can differ from the name.
        this.key = name.toLowerCase();
        this.name = name;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationUser && key.equals(((ApplicationUser) o).getKey());
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return name + "(" + key + ")";
    }
}
