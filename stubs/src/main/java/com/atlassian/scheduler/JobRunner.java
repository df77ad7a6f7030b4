// Stand-in for Atlassian Scheduler's JobRunner (the plug-in's host), written for this project from its callers.
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
