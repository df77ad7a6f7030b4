// Stand-in for JSM's working-hours Holiday (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugins.workinghours.api.calendar;

import org.joda.time.LocalDate;

public interface Holiday {
    LocalDate getDate();

    boolean isRecurring();
}
