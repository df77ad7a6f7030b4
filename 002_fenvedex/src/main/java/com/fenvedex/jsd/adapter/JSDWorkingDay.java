/*
 * Describes one weekday's working hours. The day name is parsed case-insensitively into a
 * DayOfWeek, so Monday and MONDAY both work, while an unknown name throws
 * IllegalArgumentException.
 */
package com.fenvedex.jsd.adapter;

import java.time.DayOfWeek;

public class JSDWorkingDay {
    private final DayOfWeek day;
    private final Long start;
    private final Long end;
    private final boolean workingDay;

    public JSDWorkingDay(String day, Long start, Long end, boolean workingDay) {
        this.day = DayOfWeek.valueOf(day.toUpperCase());
        this.start = start;
        this.end = end;
        this.workingDay = workingDay;
    }

    public boolean isWorkingDay() {
        return workingDay;
    }

    public DayOfWeek getDay() {
        return day;
    }
}
