/*
 * Holds one calendar's id, name, owning service desk id, working days and holidays, and turns them
 * into lookup maps keyed by weekday or by day of year.
 */
package com.fenvedex.jsd.adapter;

import java.time.DayOfWeek;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;

public class JSDCalendar {
    private final int id;
    private final String name;
    private final int serviceDeskId;
    private final Collection<JSDWorkingDay> workingDays;
    private final Collection<JSDHoliday> holidays;

    public JSDCalendar(int id, String name, int serviceDeskId, Collection<JSDWorkingDay> workingDays, Collection<JSDHoliday> holidays) {
        this.id = id;
        this.name = name;
        this.serviceDeskId = serviceDeskId;
        this.workingDays = workingDays;
        this.holidays = holidays;
    }

    /**
     * Keys the working days by weekday, with a later entry for the same day replacing an earlier
     * one. Every weekday not listed is then filled with a non-working day from 0 to 0, so the map
     * always has seven entries.
     */
    public Map<DayOfWeek, JSDWorkingDay> getWorkingDaysForCalendar() {
        Map<DayOfWeek, JSDWorkingDay> result = new HashMap<>();
        workingDays.forEach(day -> {
            result.put(day.getDay(), day);
        });
        for (DayOfWeek value : DayOfWeek.values()) {
            result.putIfAbsent(value, new JSDWorkingDay(value.toString(), 0L, 0L, false));
        }
        return result;
    }

    /**
     * Sorts holidays by date and keys them by day of year in the default time zone. When two share
     * a day number, the earlier one is kept only if it is recurring; otherwise the later one wins.
     * Leap years shift later days: March 1 is day 60 in 2023 but day 61 in 2024.
     */
    public Map<Integer, JSDHoliday> getHolidaysMap() {
        return holidays.stream().sorted(Comparator.comparing(JSDHoliday::getDate))
                .collect(Collectors.toMap(x -> DateUtils.toCalendar(x.getDate()).get(Calendar.DAY_OF_YEAR),
                        Function.identity(),
                        (a, b) -> a.isRecurring() ? a : b));
    }

    public int getId() {
        return id;
    }

    public int getServiceDeskId() {
        return serviceDeskId;
    }

    public String getName() {
        return name;
    }
}
