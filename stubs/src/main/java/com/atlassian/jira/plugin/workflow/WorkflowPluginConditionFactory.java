// Stand-in for Jira's WorkflowPluginConditionFactory (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugin.workflow;

public interface WorkflowPluginConditionFactory extends WorkflowPluginFactory {
}
