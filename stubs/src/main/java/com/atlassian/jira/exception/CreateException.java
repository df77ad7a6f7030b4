// Stand-in for Jira's CreateException (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.exception;

public class CreateException extends Exception {
    public CreateException(String message) {
        super(message);
    }
}
