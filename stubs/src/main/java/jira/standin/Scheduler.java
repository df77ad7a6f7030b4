// Stand-in for Atlassian Scheduler as Jira runs it (the plug-in's host): keeps job runners, jobs with their cron
// (Quartz syntax, via cron-utils) or run-once schedules and the last run of each job; runs a job's runner in-process
// when it is due and the facade asks, or at once when asked to run it now.
package jira.standin;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerHistoryService;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;
import com.atlassian.scheduler.status.RunOutcome;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scheduler implements SchedulerService, SchedulerHistoryService {
    private static final Logger log = LoggerFactory.getLogger(Scheduler.class);
    private final CronParser cronParser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
    private final Map<JobRunnerKey, JobRunner> runners = new LinkedHashMap<>();
    private final Map<JobId, Job> jobs = new LinkedHashMap<>();
    private final Map<JobId, RunDetails> lastRuns = new LinkedHashMap<>();

    private static class Job implements JobDetails {
        private final JobId jobId;
        private final JobConfig config;
        private Date nextRunTime;

        Job(JobId jobId, JobConfig config, Date nextRunTime) {
            this.jobId = jobId;
            this.config = config;
            this.nextRunTime = nextRunTime;
        }

        public JobRunnerKey getJobRunnerKey() { return config.getJobRunnerKey(); }
        public Schedule getSchedule() { return config.getSchedule(); }
        public Date getNextRunTime() { return nextRunTime; }
    }

    private static class Run implements RunDetails {
        private final Date startTime;
        private final RunOutcome outcome;
        private final String message;

        Run(Date startTime, RunOutcome outcome, String message) {
            this.startTime = startTime;
            this.outcome = outcome;
            this.message = message;
        }

        public Date getStartTime() { return startTime; }

        @Override
        public String toString() {
            return outcome + (message != null ? ": " + message : "");
        }
    }

    @Override
    public synchronized void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public synchronized void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    @Override
    public synchronized void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        jobs.put(jobId, new Job(jobId, jobConfig, calculateNextRunTime(jobConfig.getSchedule())));
    }

    @Override
    public synchronized void unscheduleJob(JobId jobId) {
        jobs.remove(jobId);
    }

    @Override
    public synchronized JobDetails getJobDetails(JobId jobId) {
        return jobs.get(jobId);
    }

    @Override
    public Date calculateNextRunTime(Schedule schedule) throws SchedulerServiceException {
        try {
            return nextRunTime(schedule, new Date());
        } catch (IllegalArgumentException e) {
            throw new SchedulerServiceException("Invalid cron expression: " + schedule.getCronExpression(), e);
        }
    }

    @Override
    public synchronized RunDetails getLastRunForJob(JobId jobId) {
        return lastRuns.get(jobId);
    }

    /** Runs, in schedule order, every job whose next run time is not after {@code now}; gives back their ids. */
    public List<JobId> runDueJobs(Date now) {
        List<Job> due = new ArrayList<>();
        synchronized (this) {
            jobs.values().stream().filter(job -> job.nextRunTime != null && !job.nextRunTime.after(now))
                    .sorted((a, b) -> a.nextRunTime.compareTo(b.nextRunTime)).forEach(due::add);
        }
        List<JobId> ran = new ArrayList<>();
        for (Job job : due) {
            run(job, now);
            ran.add(job.jobId);
        }
        return ran;
    }

    /** Runs a scheduled job at once, whatever its schedule, as Jira's "Run now" does. */
    public RunDetails runJobNow(JobId jobId) throws SchedulerServiceException {
        Job job = (Job) getJobDetails(jobId);
        if (job == null) {
            throw new SchedulerServiceException("No job " + jobId);
        }
        return run(job, new Date());
    }

    private RunDetails run(Job job, Date now) {
        JobRunner runner;
        synchronized (this) {
            runner = runners.get(job.getJobRunnerKey());
        }
        Date start = new Date();
        Run run;
        if (runner == null) {
            run = new Run(start, RunOutcome.UNAVAILABLE, "No job runner registered for " + job.getJobRunnerKey());
        } else {
            JobRunnerRequest request = new JobRunnerRequest() {
                public JobId getJobId() { return job.jobId; }
                public JobConfig getJobConfig() { return job.config; }
            };
            JobRunnerResponse response;
            try {
                response = runner.runJob(request);
            } catch (RuntimeException e) {
                log.error("Job " + job.jobId + " failed", e);
                response = JobRunnerResponse.failed(e);
            }
            run = response == null ? new Run(start, RunOutcome.SUCCESS, null)
                    : new Run(start, response.getRunOutcome(), response.getMessage());
        }
        synchronized (this) {
            lastRuns.put(job.jobId, run);
            if (job.getSchedule().getType() == Schedule.Type.RUN_ONCE) {
                jobs.remove(job.jobId, job);
            } else {
                job.nextRunTime = nextRunTime(job.getSchedule(), now);
            }
        }
        return run;
    }

    private Date nextRunTime(Schedule schedule, Date after) {
        if (schedule.getType() == Schedule.Type.RUN_ONCE) {
            return schedule.getRunOnceTime() != null ? schedule.getRunOnceTime() : after;
        }
        return ExecutionTime.forCron(cronParser.parse(schedule.getCronExpression()))
                .nextExecution(after.toInstant().atZone(schedule.getTimeZone().toZoneId()))
                .map(next -> Date.from(next.toInstant())).orElse(null);
    }
}
