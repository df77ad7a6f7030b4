// Stand-in for Atlassian Scheduler's JobDetails (the plug-in's host), written for this project from its callers.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public interface JobDetails {
    JobId getJobId();

    JobRunnerKey getJobRunnerKey();

    Schedule getSchedule();

    Date getNextRunTime();

    Map<String, Serializable> getParameters();
}
