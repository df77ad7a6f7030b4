// Stand-in for Jira's InfrastructureException (the plug-in's host), written for this project from its callers.
package com.atlassian.jira;

public class InfrastructureException extends RuntimeException {
    public InfrastructureException(String message) {
        super(message);
    }

    public InfrastructureException(String message, Throwable cause) {
        super(message, cause);
    }
}
