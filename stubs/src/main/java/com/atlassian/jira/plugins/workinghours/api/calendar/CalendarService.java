// Stand-in for JSM's working-hours CalendarService (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugins.workinghours.api.calendar;

import com.atlassian.jira.user.ApplicationUser;

import io.atlassian.fugue.Either;

import java.util.List;

public interface CalendarService {
    List<Calendar> getAll(ApplicationUser user);

    Either<String, Calendar> get(ApplicationUser user, int calendarId);
}
