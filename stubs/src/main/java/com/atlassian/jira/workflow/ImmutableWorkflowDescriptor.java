// Stand-in for Jira's ImmutableWorkflowDescriptor (the plug-in's host), written for this project from its callers:
// a read-only view of a workflow descriptor's steps and actions (the served 2.7.0 descriptor holds them).
package com.atlassian.jira.workflow;

import com.opensymphony.workflow.loader.WorkflowDescriptor;

/**
 * Mutating methods still work here, unlike Jira's, which throws UnsupportedOperationException.
 */
public class ImmutableWorkflowDescriptor extends WorkflowDescriptor {
    public ImmutableWorkflowDescriptor(WorkflowDescriptor descriptor) {
        descriptor.getInitialActions().forEach(action -> addInitialAction((com.opensymphony.workflow.loader.ActionDescriptor) action));
        descriptor.getGlobalActions().forEach(action -> addGlobalAction((com.opensymphony.workflow.loader.ActionDescriptor) action));
        descriptor.getSteps().forEach(step -> addStep((com.opensymphony.workflow.loader.StepDescriptor) step));
        getMetaAttributes().putAll(descriptor.getMetaAttributes());
    }
}
