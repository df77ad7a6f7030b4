/*
 * Pairs a holiday date with whether it recurs; JSDCalendar keys these by day of year.
 */
package com.fenvedex.jsd.adapter;

import java.util.Date;

public class JSDHoliday {
    private final Date date;
    private final boolean isRecurring;

    public JSDHoliday(Date date, boolean isRecurring) {
        this.date = date;
        this.isRecurring = isRecurring;
    }

    public boolean isRecurring() {
        return isRecurring;
    }

    public Date getDate() {
        return date;
    }
}
