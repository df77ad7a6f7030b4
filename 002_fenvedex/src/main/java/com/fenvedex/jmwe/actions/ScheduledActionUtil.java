/*
 * Converts five-field Unix cron expressions into Quartz form with cron-utils and asks the
 * Atlassian scheduler for the next run time, always evaluated in UTC. It also derives scheduler
 * job ids from an action type and an action id.
 */
package com.fenvedex.jmwe.actions;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.Schedule;
import com.cronutils.mapper.CronMapper;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;
import com.fenvedex.jmwe.actions.models.RunningActionType;

import java.util.Date;
import java.util.TimeZone;

public class ScheduledActionUtil {
    /**
     * Parses the input against the Unix cron definition, so an invalid expression throws from
     * parse before any mapping takes place.
     */
    public static String getQuartzCronExpression(String unixCronExpression) {
        CronDefinition cronDefinition =
                CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX);
        CronParser parser = new CronParser(cronDefinition);
        Cron unixCron = parser.parse(unixCronExpression);
        CronMapper cronMapper = CronMapper.fromUnixToQuartz();
        Cron quartzCron = cronMapper.map(unixCron);
        return quartzCron.asString();
    }

    /**
     * The job id is the type's toString, then "--", then the action id; for example, a type
     * rendering as T with action "42" gives "T--42".
     */
    public static JobId getJobId(String actionId, RunningActionType type) {
        return JobId.of(type.toString() + "--" + actionId);
    }

    public static Date getNextRun(String schedule, SchedulerService schedulerService) throws SchedulerServiceException {
        // The fixed UTC zone means the same expression yields the same instant whatever the
        // server's default time zone.
        return schedulerService.calculateNextRunTime(Schedule.forCronExpression(getQuartzCronExpression(schedule), TimeZone.getTimeZone("UTC")));
    }
}
