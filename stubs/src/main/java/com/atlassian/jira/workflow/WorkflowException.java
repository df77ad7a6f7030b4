// Stand-in for Jira's WorkflowException (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.workflow;

import com.atlassian.jira.InfrastructureException;

public class WorkflowException extends InfrastructureException {
    public WorkflowException(String message) {
        super(message);
    }

    public WorkflowException(String message, Throwable cause) {
        super(message, cause);
    }
}
