// Stand-in for Jira's WatcherManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.watchers;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.List;

public interface WatcherManager {
    boolean isWatching(ApplicationUser user, Issue issue);

    List<String> getCurrentWatcherUsernames(Issue issue);

    Collection<ApplicationUser> getWatchersUnsorted(Issue issue);

    Issue startWatching(ApplicationUser user, Issue issue);

    Issue stopWatching(ApplicationUser user, Issue issue);
}
