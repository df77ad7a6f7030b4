// Stand-in for JSM's working-hours Weekday (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugins.workinghours.api.calendar;

public enum Weekday {
    MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;

    public String getName() {
        return name();
    }
}
