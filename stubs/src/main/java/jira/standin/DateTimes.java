// Stand-in for Jira's DateTimeFormatter (the plug-in's host): formats dates in a style, in the default time zone or
// the logged-in user's, with Jira's default patterns.
package jira.standin;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.timezone.TimeZoneManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimes implements DateTimeFormatter {
    private final TimeZoneManager timeZones;
    private final DateTimeStyle style;
    private final boolean forUser;

    public DateTimes(TimeZoneManager timeZones) {
        this(timeZones, DateTimeStyle.RELATIVE, false);
    }

    private DateTimes(TimeZoneManager timeZones, DateTimeStyle style, boolean forUser) {
        this.timeZones = timeZones;
        this.style = style;
        this.forUser = forUser;
    }

    @Override
    public DateTimeFormatter forLoggedInUser() {
        return new DateTimes(timeZones, style, true);
    }

    @Override
    public DateTimeFormatter withStyle(DateTimeStyle newStyle) {
        return new DateTimes(timeZones, newStyle, forUser);
    }

    @Override
    public String format(Date date) {
        if (date == null) {
            return null;
        }
        // Every style but ISO_8601_DATE_TIME gets this one pattern here, while Jira's formatter
        // has a pattern for each style.
        SimpleDateFormat format = new SimpleDateFormat(style == DateTimeStyle.ISO_8601_DATE_TIME ? "yyyy-MM-dd'T'HH:mm:ssZ"
                : "dd/MMM/yy h:mm a", Locale.ENGLISH);
        TimeZone zone = forUser ? timeZones.getLoggedInUserTimeZone() : timeZones.getDefaultTimezone();
        format.setTimeZone(zone);
        return format.format(date);
    }
}
