// Stand-in for Atlassian Scheduler's JobRunnerKey (the plug-in's host), written for this project from its callers.
package com.atlassian.scheduler.config;

public final class JobRunnerKey extends StringId {
    private JobRunnerKey(String id) {
        super(id);
    }

    public static JobRunnerKey of(String id) {
        return new JobRunnerKey(id);
    }
}
