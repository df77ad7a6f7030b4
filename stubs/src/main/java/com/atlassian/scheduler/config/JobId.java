// Stand-in for Atlassian Scheduler's JobId (the plug-in's host), written for this project from its callers.
package com.atlassian.scheduler.config;

public final class JobId extends StringId {
    private JobId(String id) {
        super(id);
    }

    public static JobId of(String id) {
        return new JobId(id);
    }
}
