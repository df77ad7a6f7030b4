/*
 * Registers the scheduled-action job runner with the scheduler only after three separate signals
 * have arrived: Spring's afterPropertiesSet, the enabling of the plugin whose key equals
 * PLUGIN_KEY, and the SAL onStart callback. Each signal goes through onLifecycleEvent, which
 * records it in a shared set. The call that completes the set stops listening for plugin events,
 * flushes ActiveObjects and registers the runner. onStop and destroy unregister the runner, and
 * destroy also drops the event listener.
 */
package com.fenvedex.jmwe.actions.scheduler;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class ScheduledActionJobLauncher
        implements LifecycleAware, InitializingBean, DisposableBean {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private static final String PLUGIN_KEY = "com.fenvedex.jmwe.jira-misc-workflow-extensions";

    private final ScheduledActionJobRunner jobRunner;
    private final SchedulerService schedulerService;
    private final ActiveObjects ao;
    private final EventPublisher eventPublisher;

    /**
     * Read and written only inside the synchronized isLifecycleReady, so two concurrent callbacks
     * cannot both see the set as complete.
     */
    @GuardedBy("this")
    private final Set<LifecycleEvent> events = EnumSet.noneOf(LifecycleEvent.class);

    public ScheduledActionJobLauncher(final ScheduledActionJobRunner jobRunner, final SchedulerService schedulerService, final ActiveObjects ao,
                                      final EventPublisher eventPublisher) {
        this.jobRunner = jobRunner;
        this.schedulerService = schedulerService;
        this.ao = ao;
        this.eventPublisher = eventPublisher;
    }

    public void onStart(){
        onLifecycleEvent(LifecycleEvent.LIFECYCLE_AWARE_ON_START);
    }

    @Override
    public void onStop() {
        log.info("unRegisterJobRunner");
        unregisterJobRunner();
    }

    public void destroy() throws Exception {
        log.info("unRegisterJobRunner");
        eventPublisher.unregister(this);
        unregisterJobRunner();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Registering during bean setup lets onPluginEnabled receive this plugin's enable event,
        // which is one of the three signals launch waits for.
        eventPublisher.register(this);
        onLifecycleEvent(LifecycleEvent.AFTER_PROPERTIES_SET);
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        // Enable events for any other plugin are ignored.
        if(PLUGIN_KEY.equals(event.getPlugin().getKey())){
            onLifecycleEvent(LifecycleEvent.PLUGIN_ENABLED);
        }
    }

    private void registerJobRunner() {
        log.info("registerJobRunner");
        schedulerService.registerJobRunner(ScheduledActionJobRunner.ACTION_JOB, jobRunner);
    }

    private void unregisterJobRunner() {
        log.info("unregisterJobRunner");
        schedulerService.unregisterJobRunner(ScheduledActionJobRunner.ACTION_JOB);
    }

    private void onLifecycleEvent(final LifecycleEvent event) {
        log.info("onLifecycleEvent: "+event);
        if (isLifecycleReady(event)) {
            log.info("Got the last lifecycle event... Time to get started!");
            // The listener is dropped once the set is full. A failing launch is only logged, and
            // later events will not retry it.
            eventPublisher.unregister(this);
            try {
                launch();
            } catch (Exception ex) {
                log.error("Unexpected error during registering the job", ex);
            }
        }
    }

    // True once every lifecycle event has been received
    private synchronized boolean isLifecycleReady(LifecycleEvent event) {
        // add returns false for a repeated event, so only the first arrival of the third distinct
        // event returns true. After AFTER_PROPERTIES_SET and PLUGIN_ENABLED the size is 2 and the
        // result false. LIFECYCLE_AWARE_ON_START makes it 3 and true, and any later event is a
        // duplicate that returns false.
        return events.add(event) && events.size() == LifecycleEvent.values().length;
    }

    enum LifecycleEvent {
        AFTER_PROPERTIES_SET,
        PLUGIN_ENABLED,
        LIFECYCLE_AWARE_ON_START
    }

    private void launch() throws Exception {
        log.info("LAUNCH!");
        // Runs before registerJobRunner, so the flush happens before the scheduler can hand any
        // job to the runner.
        initActiveObjects();
        registerJobRunner();
        log.info("launched successfully");
    }

    private void initActiveObjects() {
        log.info("initActiveObjects");
        ao.flushAll();
    }
}
