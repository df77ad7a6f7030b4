// Stand-in for Jira's WorkflowPluginValidatorFactory (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugin.workflow;

public interface WorkflowPluginValidatorFactory extends WorkflowPluginFactory {
}
