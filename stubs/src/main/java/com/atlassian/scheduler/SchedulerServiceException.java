// Stand-in for Atlassian Scheduler's SchedulerServiceException (the plug-in's host), written for this project from its callers.
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception {
    public SchedulerServiceException(String message) {
        super(message);
    }

    public SchedulerServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
