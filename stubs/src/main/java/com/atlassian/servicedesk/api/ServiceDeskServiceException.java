// Stand-in for Jira Service Management's ServiceDeskServiceException (the plug-in's host), written for this project from its callers.
package com.atlassian.servicedesk.api;

public class ServiceDeskServiceException extends RuntimeException {
    public ServiceDeskServiceException(String message) {
        super(message);
    }
}
