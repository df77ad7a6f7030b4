// Stand-in for JSM's working-hours WorkingTime (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugins.workinghours.api.calendar;

public interface WorkingTime {
    Weekday getWeekday();

    /** Start and end, in milliseconds from midnight. */
    Long getStart();

    Long getEnd();

    boolean getDisabled();
}
