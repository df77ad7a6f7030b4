/*
 * Holds the runner key and the two job-parameter names that the job manager writes and the runner
 * implementation reads back.
 */
package com.fenvedex.jmwe.actions.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.config.JobRunnerKey;

public interface ScheduledActionJobRunner extends JobRunner {
    //================
    // Constants
    //================
    JobRunnerKey ACTION_JOB = JobRunnerKey.of(ScheduledActionJobRunnerImpl.class.getName());

    String SCHEDULED_ACTION_ID = "actionId";
    String SCHEDULED_ACTION_RUN_TYPE = "runType";
}
