/*
 * A Date fixed at midnight UTC of today's calendar day in the given user's time zone.
 */
package com.fenvedex.groovy;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DateOnly extends Date {
    public DateOnly() {
        this(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
    }

    /**
     * Takes now in the user's zone, keeps its wall-clock fields but labels them UTC, then zeroes
     * the time.
     */
    public DateOnly(ApplicationUser user) {
        super(new DateTime(
                DateTimeZone.forTimeZone(
                        ComponentAccessor.getComponentOfType(TimeZoneManager.class)
                                .getTimeZoneforUser(user)))
                .withZoneRetainFields(DateTimeZone.UTC)
                .withMillisOfDay(0)
                .getMillis());
    }
}
