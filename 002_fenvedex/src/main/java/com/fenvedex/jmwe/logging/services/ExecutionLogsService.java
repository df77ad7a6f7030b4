package com.fenvedex.jmwe.logging.services;

import com.fenvedex.jmwe.logging.models.ExecutionLogDailyAggregateModel;
import com.fenvedex.jmwe.logging.models.ExecutionLogModel;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The execution logs of the workflow extensions and actions, by correlation id (one extension at one place), with
 * the daily count of each outcome.
 */
public interface ExecutionLogsService {

    /** Stores the log of one run, counts it in its day's aggregate and drops the oldest beyond the preferences. */
    ExecutionLogModel addLog(ExecutionLogModel log);

    /**
     * The implementation returns them newest first, ties broken by id.
     */
    Collection<ExecutionLogModel> findLogsByCorrelationId(String correlationId);

    Optional<ExecutionLogModel> getById(Long id);

    /**
     * Page numbers start at 1, and a page of 0 or less reads as the first page. With no outcome
     * selected, the result is empty. Blank filters are ignored.
     */
    Collection<ExecutionLogModel> list(int page, int pageSize, boolean successes, boolean warnings, boolean errors,
                                       String triggeredBy, String extensionName, String issueKey);

    Collection<String> listWorkflowExtensionNames(String query);

    /**
     * Both bounds are inclusive. With no outcomes given, the result is empty.
     */
    Collection<ExecutionLogModel> findLogsByDateRangeAndStatus(Date from, Date to, String... outcomes);

    Collection<ExecutionLogDailyAggregateModel> getAggregatesByDateRange(Date from, Date to);

    /** The daily aggregates, latest day first. */
    Stream<ExecutionLogDailyAggregateModel> getAggregates();

    /** The unacknowledged current (not outdated) failures and warnings of an extension. */
    Map.Entry<Integer, Integer> getErrorsAndWarningCounts(String correlationId);

    /**
     * Only logs whose outdated flag equals the argument and that ran at or before upTo.
     */
    void acknowledgeLogs(String correlationId, boolean outdated, Date upTo);

    void acknowledgeLog(String correlationId, Integer logId);

    void acknowledgeLogs();

    void deleteAll(boolean successes, boolean warnings, boolean errors);

    /**
     * Moves every log of the old id to the new one; the daily aggregates are not touched.
     */
    void migrateLogs(String oldCorrelationId, String newCorrelationId);

    void markLogsAsOutdated(String correlationId);
}
