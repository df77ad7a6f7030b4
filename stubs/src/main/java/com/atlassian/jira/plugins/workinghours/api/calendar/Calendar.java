// Stand-in for JSM's working-hours Calendar (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugins.workinghours.api.calendar;

import java.util.List;
import java.util.Map;

public interface Calendar {
    int getId();

    String getName();

    /** What the calendar belongs to, e.g. "serviceDeskId". */
    Map<String, String> getContext();

    List<WorkingTime> getWorkingTimes();

    List<Holiday> getHolidays();
}
