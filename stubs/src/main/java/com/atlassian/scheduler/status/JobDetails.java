// Stand-in for Atlassian Scheduler's JobDetails (the plug-in's host), written for this project from its callers.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.Date;

public interface JobDetails {
    JobRunnerKey getJobRunnerKey();

    Date getNextRunTime();
}
