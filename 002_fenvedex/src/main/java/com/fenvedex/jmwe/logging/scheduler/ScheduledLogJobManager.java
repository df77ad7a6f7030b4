/*
 * Starts a daily scheduled job that sends execution log reports, but only after three separate
 * startup signals have all arrived: Spring property injection, the host's lifecycle start, and the
 * enabled event for this plugin's own key. Each signal is recorded in a shared enum set. The
 * signal that completes the set unregisters the event listener, flushes Active Objects, registers
 * the job runner and schedules the job to run once per cluster. Stopping unregisters the runner,
 * and destroying the bean also drops the event listener.
 */
package com.fenvedex.jmwe.logging.scheduler;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import java.util.EnumSet;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class ScheduledLogJobManager implements LifecycleAware, InitializingBean, DisposableBean {
	private static final String PLUGIN_KEY = "com.fenvedex.jmwe.jira-misc-workflow-extensions";
	private static final String DAILY_CRON_EXPRESSION = "0 5 0 * * ?"; //every day at 00:05 server time

	private static final Logger log = LoggerFactory.getLogger(ScheduledLogJobManager.class);
	private final SchedulerService schedulerService;
	private final ScheduledSendLogsJobRunner scheduledSendLogsJobRunner;
	private final EventPublisher eventPublisher;
	private final ActiveObjects ao;

	// Manage the REQUIRED lifecycle components of onStart, afterPropertiesSet, and the PluginEnabledEvent
	private final Set<LifecycleEvent> lifecycleEvents = EnumSet.noneOf(LifecycleEvent.class);

	public ScheduledLogJobManager(SchedulerService schedulerService, ScheduledSendLogsJobRunner scheduledSendLogsJobRunner, EventPublisher eventPublisher, ActiveObjects ao) {
		this.schedulerService = schedulerService;
		this.scheduledSendLogsJobRunner = scheduledSendLogsJobRunner;
		this.eventPublisher = eventPublisher;
		this.ao = ao;
	}
	
	@Override
    public void onStart() {
        onLifecycleEvent(LifecycleEvent.LIFECYCLE_AWARE_ON_START);
    }

    @Override
    public void onStop() {
        unregisterJobRunner();
    }

    @Override
    public void destroy() throws Exception {
        unregisterListener();
        unregisterJobRunner();
    }

    @Override
    public void afterPropertiesSet() {
        // Registering first lets a plugin-enabled event reach this bean from here on.
        registerListener();
        onLifecycleEvent(LifecycleEvent.AFTER_PROPERTIES_SET);
    }
    
    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event)
    {
        // This event fires whenever any plugin is enabled, so only this plugin's key counts as a
        // signal.
        if (PLUGIN_KEY.equals(event.getPlugin().getKey())) {
        	onLifecycleEvent(LifecycleEvent.PLUGIN_ENABLED);
        }
    }

    private void registerJobRunner() {
		log.info("Registering send logs to administrator job runner");
        schedulerService.registerJobRunner(ScheduledSendLogsJobRunner.ACTION_JOB, scheduledSendLogsJobRunner);
    }
    
    private void unregisterJobRunner() {
		log.info("Unregistering send logs to administrator job runner");

        schedulerService.unregisterJobRunner(ScheduledSendLogsJobRunner.ACTION_JOB);
    }

    private void registerListener() {
        log.debug("register initialisation controller");
        eventPublisher.register(this);
    }

    private void unregisterListener() {
        log.debug("unregister initialisation controller");
        eventPublisher.unregister(this);
    }
    
    private void onLifecycleEvent(final LifecycleEvent event) {
        log.info("onLifecycleEvent: " + event);

        if (isLifecycleReady(event)) {
            log.info("Got the last lifecycle event... Time to get started!");
            // Stops further plugin-enabled events from reaching this bean once startup has begun.
            unregisterListener(); // we're done with initialisation here
            try {
	            // It is now safe to start up.
	            initActiveObjects();
	            // The runner must be registered under ACTION_JOB before scheduling, because the
	            // job config refers to it by that key.
	            registerJobRunner();
	            
	            // A fixed id, so scheduling again replaces the earlier schedule instead of adding
	            // a second job.
	            final JobId jobId = JobId.of("scheduledlog");
                JobConfig jobConfig = JobConfig.forJobRunnerKey(ScheduledSendLogsJobRunner.ACTION_JOB)
                        .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                        .withSchedule(Schedule.forCronExpression(DAILY_CRON_EXPRESSION, TimeZone.getDefault()));
                try {
                    schedulerService.scheduleJob(jobId, jobConfig);
                } catch (SchedulerServiceException e) {
                    log.error("Unable to schedule the log job ", e);
                }
            }
            catch (Exception ex)
            {
                log.error("Unexpected error during launch", ex);
            }
        
        }
    }
    
    /**
     * Flush any pending Active Objects transactions
     */
    private void initActiveObjects()
    {
        log.info("initActiveObjects");

        ao.flushAll();
    }
    
    private synchronized boolean isLifecycleReady( final LifecycleEvent event ) {
        // add returns false for an event already seen, so a repeated signal never triggers
        // startup. Only the call that adds the third distinct event returns true. For example,
        // AFTER_PROPERTIES_SET makes the size 1 and PLUGIN_ENABLED makes it 2, and both return
        // false. LIFECYCLE_AWARE_ON_START then makes it 3 and returns true. Synchronization keeps
        // two threads from both seeing completion.
        return lifecycleEvents.add(event) && (lifecycleEvents.size() == LifecycleEvent.values().length);
    }

    enum LifecycleEvent {AFTER_PROPERTIES_SET, PLUGIN_ENABLED, LIFECYCLE_AWARE_ON_START}
}
