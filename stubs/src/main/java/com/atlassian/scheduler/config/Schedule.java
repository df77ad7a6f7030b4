// Stand-in for Atlassian Scheduler's Schedule (the plug-in's host), written for this project from its callers.
package com.atlassian.scheduler.config;

import java.util.Date;
import java.util.TimeZone;

/** A Quartz-style cron expression in a time zone, or one run at a given time (null: as soon as possible). */
public final class Schedule {
    public enum Type { CRON_EXPRESSION, RUN_ONCE }

    private final Type type;
    private final String cronExpression;
    private final TimeZone timeZone;
    private final Date runOnce;

    private Schedule(Type type, String cronExpression, TimeZone timeZone, Date runOnce) {
        this.type = type;
        this.cronExpression = cronExpression;
        this.timeZone = timeZone;
        this.runOnce = runOnce;
    }

    public static Schedule forCronExpression(String cronExpression, TimeZone timeZone) {
        return new Schedule(Type.CRON_EXPRESSION, cronExpression, timeZone != null ? timeZone : TimeZone.getDefault(), null);
    }

    public static Schedule runOnce(Date runTime) {
        return new Schedule(Type.RUN_ONCE, null, null, runTime == null ? null : new Date(runTime.getTime()));
    }

    public Type getType() {
        return type;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public Date getRunOnceTime() {
        return runOnce;
    }
}
