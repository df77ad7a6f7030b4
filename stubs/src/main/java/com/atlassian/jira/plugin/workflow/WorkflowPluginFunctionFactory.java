// Stand-in for Jira's WorkflowPluginFunctionFactory (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugin.workflow;

public interface WorkflowPluginFunctionFactory extends WorkflowPluginFactory {
}
