// Stand-in for Atlassian Core's DateUtils (the plug-in's host), written for this project from its callers.
package com.atlassian.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class DateUtils {
    private static final String[] UNITS = {"week", "day", "hour", "minute", "second"};
    private static final long[] SECONDS = {7 * 24 * 3600, 24 * 3600, 3600, 60, 1};

    /**
     * The time between two instants in words, e.g. "2 days, 3 hours": at most {@code resolution} units, largest
     * first, the unit names read from the bundle (core.dateutils.day / core.dateutils.days ...).
     */
    public static String dateDifference(long dateA, long dateB, long resolution, ResourceBundle resourceBundle) {
        long left = Math.abs(dateA - dateB) / 1000;
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < UNITS.length && parts.size() < resolution; i++) {
            long count = left / SECONDS[i];
            left %= SECONDS[i];
            if (count > 0) {
                parts.add(count + " " + resourceBundle.getString("core.dateutils." + UNITS[i] + (count == 1 ? "" : "s")));
            }
        }
        return parts.isEmpty() ? "0 " + resourceBundle.getString("core.dateutils.seconds") : String.join(", ", parts);
    }

    /** A duration in seconds in words, e.g. "1 day, 2 hours, 5 minutes": every unit that is not zero. */
    public static String getDurationPretty(long seconds, ResourceBundle resourceBundle) {
        return dateDifference(0, seconds * 1000, UNITS.length, resourceBundle);
    }
}
