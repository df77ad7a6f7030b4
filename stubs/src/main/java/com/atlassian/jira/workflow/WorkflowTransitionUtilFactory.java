// Stand-in for Jira's WorkflowTransitionUtilFactory (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.workflow;

public interface WorkflowTransitionUtilFactory {
    WorkflowTransitionUtil create();
}
