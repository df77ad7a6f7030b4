// Stand-in for Jira's VoteManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.vote;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface VoteManager {
    boolean hasVoted(ApplicationUser user, Issue issue);

    List<String> getVoterUsernames(Issue issue);

    boolean addVote(ApplicationUser user, Issue issue);
}
