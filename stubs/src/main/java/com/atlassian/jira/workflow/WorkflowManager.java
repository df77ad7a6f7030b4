// Stand-in for Jira's WorkflowManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;
import java.util.List;

public interface WorkflowManager {
    JiraWorkflow getWorkflow(Issue issue);

    JiraWorkflow getWorkflow(String name);

    JiraWorkflow getWorkflow(Long projectId, String issueTypeId);

    JiraWorkflow getDraftWorkflow(String parentWorkflowName);

    Collection<JiraWorkflow> getWorkflows();

    List<JiraWorkflow> getWorkflowsIncludingDrafts();
}
