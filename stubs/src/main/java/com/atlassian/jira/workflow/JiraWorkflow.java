// Stand-in for Jira's JiraWorkflow (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.status.Status;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.Collection;
import java.util.List;

public interface JiraWorkflow {
    String STEP_STATUS_KEY = "jira.status.id";

    String getName();

    String getDisplayName();

    WorkflowDescriptor getDescriptor();

    Collection<ActionDescriptor> getAllActions();

    Status getLinkedStatus(StepDescriptor stepDescriptor);

    List<Status> getLinkedStatusObjects();

    StepDescriptor getLinkedStep(Status status);

    Collection<StepDescriptor> getStepsForTransition(ActionDescriptor action);

    boolean isActive();

    boolean isDraftWorkflow();
}
