// Stand-in for Jira's WorkflowFunctionUtils (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.workflow;

import com.opensymphony.workflow.WorkflowContext;

import java.util.Map;

public class WorkflowFunctionUtils {
    /** The key of the user running the transition: the caller of the workflow context in the transient variables. */
    public static String getCallerKey(Map transientVars, Map args) {
        Object context = transientVars == null ? null : transientVars.get("context");
        return context instanceof WorkflowContext ? ((WorkflowContext) context).getCaller() : null;
    }
}
