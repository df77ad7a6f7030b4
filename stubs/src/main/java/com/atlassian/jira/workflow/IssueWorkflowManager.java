// Stand-in for Jira's IssueWorkflowManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.Collection;

public interface IssueWorkflowManager {
    Collection<ActionDescriptor> getAvailableActions(Issue issue, ApplicationUser user);

    boolean isValidAction(Issue issue, int action, ApplicationUser user);

    boolean isValidAction(Issue issue, int action, TransitionOptions transitionOptions, ApplicationUser user);
}
