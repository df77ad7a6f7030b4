// Stand-in for Atlassian Scheduler's RunMode (the plug-in's host), written for this project from its callers.
package com.atlassian.scheduler.config;

/**
 * Only one mode here, unlike the real enum, which also has RUN_LOCALLY.
 */
public enum RunMode {
    RUN_ONCE_PER_CLUSTER
}
