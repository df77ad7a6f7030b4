/*
 * Declares the job runner type and the key it is registered and scheduled under.
 */
package com.fenvedex.jmwe.logging.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.config.JobRunnerKey;

public interface ScheduledSendLogsJobRunner extends JobRunner {
	JobRunnerKey ACTION_JOB = JobRunnerKey.of(ScheduledSendLogsJobRunner.class.getName());
}
