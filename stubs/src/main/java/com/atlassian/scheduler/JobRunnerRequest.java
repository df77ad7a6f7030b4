// Stand-in for Atlassian Scheduler's JobRunnerRequest (the plug-in's host), written for this project from its callers.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

public interface JobRunnerRequest {
    JobId getJobId();

    JobConfig getJobConfig();
}
