/*
 * Holds one day's outcome totals as an immutable model: the date and the failure, warning and
 * success counts. Instances are only created through from, which copies the four values off a
 * stored aggregate entity. getFormattedDate produces a display string and is kept out of JSON.
 */
package com.fenvedex.jmwe.logging.models;

import com.fenvedex.jmwe.logging.storage.ExecutionLogDailyAggregate;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ExecutionLogDailyAggregateModel {
    private final Date date;
    private final Long failureCount;
    private final Long warningCount;
    private final Long successCount;

    /**
     * The counts stay boxed Longs, so a null count on the entity passes through unchanged.
     */
    public static ExecutionLogDailyAggregateModel from(ExecutionLogDailyAggregate entity) {
        return new ExecutionLogDailyAggregateModel(
                entity.getDate(),
                entity.getFailure(),
                entity.getWarning(),
                entity.getSuccess());
    }

    private ExecutionLogDailyAggregateModel(Date date, Long failureCount, Long warningCount, Long successCount) {
        this.date = date;
        this.failureCount = failureCount;
        this.warningCount = warningCount;
        this.successCount = successCount;
    }

    public Date getDate() {
        return date;
    }

    public Long getFailureCount() {
        return failureCount;
    }

    public Long getWarningCount() {
        return warningCount;
    }

    public Long getSuccessCount() {
        return successCount;
    }

    /**
     * The date is converted with the server's default zone. An instant just after midnight UTC
     * therefore prints as the previous day on a server behind UTC. A null date throws.
     */
    @JsonIgnore
    public String getFormattedDate() {
        return date.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }
}
