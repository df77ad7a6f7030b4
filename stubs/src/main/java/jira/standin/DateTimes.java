// Stand-in for Jira's date-time formatters (the plug-in's host), written for this project from its callers: Jira's
// default formats, in the default time zone or the logged-in user's.
package jira.standin;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.timezone.TimeZoneManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimes implements DateTimeFormatterFactory {
    private final TimeZoneManager timeZoneManager;

    public DateTimes(TimeZoneManager timeZoneManager) {
        this.timeZoneManager = timeZoneManager;
    }

    @Override
    public DateTimeFormatter formatter() {
        return new Formatter(null, DateTimeStyle.COMPLETE);
    }

    class Formatter implements DateTimeFormatter {
        private final TimeZone zone;
        private final DateTimeStyle style;

        Formatter(TimeZone zone, DateTimeStyle style) {
            this.zone = zone;
            this.style = style;
        }

        @Override
        public DateTimeFormatter forLoggedInUser() {
            return new Formatter(timeZoneManager.getLoggedInUserTimeZone(), style);
        }

        @Override
        public DateTimeFormatter withStyle(DateTimeStyle newStyle) {
            return new Formatter(zone, newStyle);
        }

        @Override
        public String format(Date date) {
            SimpleDateFormat format = new SimpleDateFormat(style == DateTimeStyle.ISO_8601_DATE_TIME
                    ? "yyyy-MM-dd'T'HH:mm:ssZ" : "dd/MMM/yy h:mm a", Locale.ENGLISH);
            format.setTimeZone(zone != null ? zone : timeZoneManager.getDefaultTimezone());
            return format.format(date);
        }
    }
}
