/*
 * Turns a stored scheduled action into jobs for the shared ACTION_JOB runner key: a recurring cron
 * job for its schedule, a one-off job that runs immediately, or removal of the cron job. Both
 * creating methods look the action up by id. They put the id and a run type into the job
 * parameters that ScheduledActionJobRunnerImpl reads back, and they use a job id built from the
 * action id and that run type. The cron path logs every failure and returns, while the manual path
 * throws for every failure except a blank id.
 */
package com.fenvedex.jmwe.actions.scheduler;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.google.common.collect.ImmutableMap;
import com.fenvedex.jmwe.actions.ScheduledActionUtil;
import com.fenvedex.jmwe.actions.models.RunningActionType;
import com.fenvedex.jmwe.actions.models.ScheduledActionModel;
import com.fenvedex.jmwe.actions.services.RunningActionStorageService;
import com.fenvedex.jmwe.actions.services.ScheduledActionStorageService;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledActionJobManagerImpl implements ScheduledActionJobManager {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final SchedulerService schedulerService;
    private final ScheduledActionStorageService scheduledActionStorageService;
    private final RunningActionStorageService runningActionStorageService;

    public ScheduledActionJobManagerImpl(SchedulerService schedulerService, ScheduledActionStorageService scheduledActionStorageService, RunningActionStorageService runningActionStorageService) {
        this.schedulerService = schedulerService;
        this.scheduledActionStorageService = scheduledActionStorageService;
        this.runningActionStorageService = runningActionStorageService;
    }

    /**
     * Run scheduled action on schedule
     *
     * @param actionId
     */
    public void createActionCronJobSchedule(String actionId){
        // A blank or null id returns without scheduling, and only a log line records it.
        if (StringUtils.isBlank(actionId)) {
            log.error("Unable to schedule the job as scheduled action id is null.");
            return;
        }

        ScheduledActionModel scheduledAction = scheduledActionStorageService.getById(actionId);
        if (scheduledAction==null) {
            log.error("Unable to schedule the job as there is no scheduled action with id " + actionId);
            return;
        }

        // The runner reads these two entries back by key. SCHEDULED_RUN is passed on as the run
        // type it records at start.
        final Map<String, Serializable> parameters = ImmutableMap.of(ScheduledActionJobRunner.SCHEDULED_ACTION_ID, actionId, ScheduledActionJobRunner.SCHEDULED_ACTION_RUN_TYPE, RunningActionType.SCHEDULED_RUN);

        try {
            // The stored schedule is converted to a Quartz cron expression evaluated in UTC, and
            // each firing runs on one node of the cluster.
            JobConfig jobConfig = JobConfig.forJobRunnerKey(ScheduledActionJobRunner.ACTION_JOB)
                    .withSchedule(Schedule.forCronExpression(ScheduledActionUtil.getQuartzCronExpression(scheduledAction.getSchedule()), TimeZone.getTimeZone("UTC")))
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                    .withParameters(parameters);

            // Built from the action id and SCHEDULED_RUN, the same pair
            // deleteActionCronJobSchedule uses to find this job again.
            JobId jobId = ScheduledActionUtil.getJobId(actionId, RunningActionType.SCHEDULED_RUN);
            schedulerService.scheduleJob(jobId, jobConfig);

            log.info("Successfully scheduled the schedule action with jobId=" +jobId);
        } catch (SchedulerServiceException e) {
            // Scheduler errors are logged with their cause and not rethrown, so the caller gets no
            // sign that scheduling failed.
            log.error("Unable to schedule the scheduled action " + scheduledAction.getName(), e.getCause());
        }
    }

    /**
     * Execute scheduled actions as soon as possible
     *
     * @param actionId
     */
    public void createActionManualJobSchedule(String actionId) throws Exception {
        // Unlike the checks below, a blank id returns quietly instead of throwing.
        if (StringUtils.isBlank(actionId)) {
            log.error("Unable to schedule the job as scheduled action id is null.");
            return;
        }

        ScheduledActionModel scheduledAction = scheduledActionStorageService.getById(actionId);
        if (scheduledAction==null) {
            log.error("Unable to schedule the scheduled action as there is no action with id " + actionId);
            throw new Exception("Unable to schedule the scheduled action as there is no action with id " + actionId);
        }

        // The runner records the run type at start and NOT_RUNNING at stop through the same
        // storage service. Any status other than the two running types lets the manual run go
        // ahead.
        RunningActionType runningActionType = runningActionStorageService.getActionStatus(actionId);
        if (RunningActionType.SCHEDULED_RUN.equals(runningActionType)) {
            log.error("This scheduled action "+scheduledAction.getName()+" is already running.");
            throw new Exception("This scheduled action is already running.");
        }

        if (RunningActionType.MANUAL_RUN.equals(runningActionType)) {
            log.error("A manual execution of this scheduled action "+scheduledAction.getName()+" is still running.");
            throw new Exception("A manual execution of this scheduled action is still running.");
        }

        final Map<String, Serializable> parameters = ImmutableMap.of(ScheduledActionJobRunner.SCHEDULED_ACTION_ID, actionId, ScheduledActionJobRunner.SCHEDULED_ACTION_RUN_TYPE, RunningActionType.MANUAL_RUN);

        // runOnce with the current time asks for a single run as soon as the scheduler can, on one
        // cluster node.
        JobConfig jobConfig = JobConfig.forJobRunnerKey(ScheduledActionJobRunner.ACTION_JOB)
                .withSchedule(Schedule.runOnce(new Date()))
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                .withParameters(parameters);

        try {
            JobId jobId = ScheduledActionUtil.getJobId(actionId, RunningActionType.MANUAL_RUN);
            schedulerService.scheduleJob(jobId, jobConfig);

            log.info("Successfully scheduled jobId=" +jobId);
        } catch (SchedulerServiceException e) {
            log.error("Unable to create job schedule for the scheduled action " + scheduledAction.getName(), e.getCause());
            // The scheduler exception is kept as the cause of the thrown one.
            throw new Exception("Unable to schedule the scheduled action " + scheduledAction.getName(), e);
        }
    }

    public void deleteActionCronJobSchedule(String actionId){
        // We can just unconditionally unschedule the job without checking if it is currently running or
        // there is a manual job buffered.
        JobId cronJobId = ScheduledActionUtil.getJobId(actionId, RunningActionType.SCHEDULED_RUN);
        // Nothing happens when no job exists under the cron job id. The manual job, whose id is
        // built with MANUAL_RUN, is never touched here.
        JobDetails jobDetails = schedulerService.getJobDetails(cronJobId);
        if (jobDetails!=null) {
            // When the job exists it is unscheduled whatever its runner key; a key other than
            // ACTION_JOB only adds an info log.
            if (!ScheduledActionJobRunner.ACTION_JOB.equals(jobDetails.getJobRunnerKey())) {
                log.info("Unable to unschedule the schedule action as there is no job with this jobId " + cronJobId.toString());
            }
            schedulerService.unscheduleJob(cronJobId);
        }
    }
}
