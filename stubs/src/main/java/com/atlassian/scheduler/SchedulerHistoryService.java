// Stand-in for Atlassian Scheduler's SchedulerHistoryService (the plug-in's host), written for this project from its callers.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.RunDetails;

public interface SchedulerHistoryService {
    RunDetails getLastRunForJob(JobId jobId);
}
