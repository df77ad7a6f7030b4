// Stand-in for Atlassian Scheduler's RunOutcome (the plug-in's host), written for this project from its callers.
package com.atlassian.scheduler.status;

/**
 * The real enum also has ABORTED.
 */
public enum RunOutcome {
    SUCCESS, FAILED, UNAVAILABLE
}
