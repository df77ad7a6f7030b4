/*
 * Schedules, immediately runs, or unschedules the scheduler job of a scheduled action, by action
 * id.
 */
package com.fenvedex.jmwe.actions.scheduler;

public interface ScheduledActionJobManager {

    void createActionCronJobSchedule(String actionId);

    void createActionManualJobSchedule(String actionId) throws Exception;

    void deleteActionCronJobSchedule(String actionId);

}
