package com.fenvedex.jmwe.logging.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.models.ExecutionLocation;
import com.fenvedex.jmwe.logging.models.ExecutionLogDailyAggregateModel;
import com.fenvedex.jmwe.logging.models.ExecutionLogModel;
import com.fenvedex.jmwe.logging.storage.ExecutionLog;
import com.fenvedex.jmwe.logging.storage.ExecutionLogDailyAggregate;
import com.fenvedex.jmwe.logging.storage.ExecutionOutcome;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ser.impl.SimpleBeanPropertyFilter;
import org.codehaus.jackson.map.ser.impl.SimpleFilterProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionLogsServiceImpl implements ExecutionLogsService {
    private static final Logger log = LoggerFactory.getLogger(ExecutionLogsServiceImpl.class);
    /**
     * The id breaks ties between equal timestamps, so paging and trimming see a stable order.
     */
    private static final String NEWEST_FIRST = "EXECUTED_AT DESC, ID DESC";

    private final ActiveObjects ao;
    private final PreferencesService preferencesService;
    private final ObjectMapper locationMapper = new ObjectMapper();

    public ExecutionLogsServiceImpl(ActiveObjects ao, PreferencesService preferencesService) {
        this.ao = ao;
        this.preferencesService = preferencesService;
        // The filter is registered with no exclusions, so any type naming this filter id is
        // written with all its properties.
        locationMapper.setFilters(new SimpleFilterProvider()
                .addFilter("location-download-filter", SimpleBeanPropertyFilter.serializeAllExcept()));
    }

    @Override
    public ExecutionLogModel addLog(ExecutionLogModel model) {
        // The first location element must be a Main. The cast comes before create, so a wrong
        // element fails before anything is stored.
        ExecutionLocation.Main main = (ExecutionLocation.Main) model.getExecutionLocation().firstElement();
        ExecutionLog entity = ao.create(ExecutionLog.class, new DBParam("CORRELATION_ID", model.getCorrelationId()),
                new DBParam("EXECUTED_AT", model.getRawExecutedAt()));
        entity.setOutcome(model.getOutcome());
        entity.setStacktrace(model.getStacktrace());
        // A null message stays null; a 300-character message becomes 252 characters plus "...".
        entity.setMessage(StringUtils.abbreviate(model.getMessage(), 255)); // the column holds 255 characters
        try {
            entity.setExecutionLocation(locationMapper.writeValueAsString(model.getExecutionLocation()));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot store the execution location of " + model.getCorrelationId(), e);
        }
        entity.setAcknowledged(model.isAcknowledged());
        entity.setOutdated(model.isOutdated());
        entity.setNodeId(model.getNodeId());
        entity.setIssueKey(main.getIssueKey());
        entity.setUserKey(main.getUserKey());
        entity.setExtensionName(main.getWorkflowExtensionName());
        entity.save();
        // Counting and trimming come after the save, so the new log is counted and is among the
        // logs considered for keeping.
        countInDailyAggregate(model.getRawExecutedAt(), model.getOutcome());
        dropOldestLogs(model.getCorrelationId());
        return ExecutionLogModel.from(entity);
    }

    private void countInDailyAggregate(Date executedAt, ExecutionOutcome outcome) {
        Date day = startOfDay(executedAt);
        // Loads every aggregate and compares days in the JVM's default zone; a run at 23:30 local
        // time counts on that local day. If two aggregates share a day, the first one found is
        // used.
        ExecutionLogDailyAggregate aggregate = Arrays.stream(ao.find(ExecutionLogDailyAggregate.class))
                .filter(x -> startOfDay(x.getDate()).equals(day)).findFirst()
                .orElseGet(() -> {
                    ExecutionLogDailyAggregate created = ao.create(ExecutionLogDailyAggregate.class, new DBParam("DATE", day));
                    created.setFailure(0L);
                    created.setWarning(0L);
                    created.setSuccess(0L);
                    return created;
                });
        // Any outcome other than FAILURE and WARNING is counted as a success.
        switch (outcome) {
            case FAILURE:
                aggregate.setFailure(aggregate.getFailure() + 1);
                break;
            case WARNING:
                aggregate.setWarning(aggregate.getWarning() + 1);
                break;
            default:
                aggregate.setSuccess(aggregate.getSuccess() + 1);
        }
        aggregate.save();
    }

    /** Keeps the newest failures up to maxErrorLogs, and of the other logs the newest that fit in maxLogs. */
    private void dropOldestLogs(String correlationId) {
        ExecutionLog[] logs = ao.find(ExecutionLog.class, Query.select().where("CORRELATION_ID = ?", correlationId).order(NEWEST_FIRST));
        // For example, with maxErrorLogs 10, maxLogs 50, 12 failures and 60 others: keptFailures
        // is 10 and othersLeft is 40. The 10 newest failures and 40 newest others stay; 2 failures
        // and 20 others are deleted.
        int keptFailures = (int) Math.min(preferencesService.getMaxErrorLogsPerWorkflowExtension(),
                Arrays.stream(logs).filter(x -> x.getOutcome() == ExecutionOutcome.FAILURE).count());
        // Failures take their share of maxLogs first; when they fill it, no other log is kept.
        int othersLeft = Math.max(0, preferencesService.getMaxLogsPerWorflowExtension() - keptFailures);
        int failuresLeft = keptFailures;
        List<ExecutionLog> dropped = new ArrayList<>();
        for (ExecutionLog entity : logs) {
            // Post-decrement tests the count left before using it up. Because logs run newest
            // first, the oldest of each kind are the ones dropped.
            if (entity.getOutcome() == ExecutionOutcome.FAILURE ? failuresLeft-- <= 0 : othersLeft-- <= 0) {
                dropped.add(entity);
            }
        }
        if (!dropped.isEmpty()) {
            log.debug("Dropping {} old logs of {}", dropped.size(), correlationId);
            ao.delete(dropped.toArray(new ExecutionLog[0]));
        }
    }

    private static Date startOfDay(Date date) {
        // Midnight is taken in the JVM's default zone; atStartOfDay handles days that do not begin
        // at 00:00.
        LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static List<ExecutionLogModel> models(ExecutionLog[] logs) {
        return Arrays.stream(logs).map(ExecutionLogModel::from).collect(Collectors.toList());
    }

    @Override
    public Collection<ExecutionLogModel> findLogsByCorrelationId(String correlationId) {
        return models(ao.find(ExecutionLog.class, Query.select().where("CORRELATION_ID = ?", correlationId).order(NEWEST_FIRST)));
    }

    @Override
    public Optional<ExecutionLogModel> getById(Long id) {
        // A null id gives an empty result without a query. The id is narrowed to int for the
        // lookup.
        return id == null ? Optional.empty()
                : Arrays.stream(ao.find(ExecutionLog.class, "ID = ?", id.intValue())).findFirst().map(ExecutionLogModel::from);
    }

    @Override
    public Collection<ExecutionLogModel> list(int page, int pageSize, boolean successes, boolean warnings, boolean errors,
                                              String triggeredBy, String extensionName, String issueKey) {
        List<String> outcomes = outcomes(successes, warnings, errors);
        // Returns early because an empty IN list would not be valid SQL.
        if (outcomes.isEmpty()) {
            return Collections.emptyList();
        }
        List<Object> params = new ArrayList<>(outcomes);
        StringBuilder where = new StringBuilder(outcomeIn(outcomes));
        // Each non-blank filter adds one placeholder, with its value appended to the parameters in
        // the same order. Values must match exactly.
        for (String[] filter : new String[][]{{"USER_KEY", triggeredBy}, {"EXTENSION_NAME", extensionName}, {"ISSUE_KEY", issueKey}}) {
            if (StringUtils.isNotBlank(filter[1])) {
                where.append(" AND ").append(filter[0]).append(" = ?");
                params.add(filter[1]);
            }
        }
        return models(ao.find(ExecutionLog.class, Query.select().where(where.toString(), params.toArray())
                .order(NEWEST_FIRST).limit(pageSize).offset(Math.max(0, page - 1) * pageSize)));
    }

    private static List<String> outcomes(boolean successes, boolean warnings, boolean errors) {
        List<String> outcomes = new ArrayList<>();
        if (successes) {
            outcomes.add(ExecutionOutcome.SUCCESS.name());
        }
        if (warnings) {
            outcomes.add(ExecutionOutcome.WARNING.name());
        }
        if (errors) {
            outcomes.add(ExecutionOutcome.FAILURE.name());
        }
        return outcomes;
    }

    private static String outcomeIn(Collection<String> outcomes) {
        // One placeholder per outcome, e.g. two outcomes give "OUTCOME IN (?, ?)". Callers must
        // not pass an empty list.
        return "OUTCOME IN (" + String.join(", ", Collections.nCopies(outcomes.size(), "?")) + ")";
    }

    @Override
    public Collection<String> listWorkflowExtensionNames(String query) {
        // Loads every named log and filters in memory with a case-insensitive substring match.
        // distinct is case-sensitive, so names differing only in case both appear.
        return Arrays.stream(ao.find(ExecutionLog.class, "EXTENSION_NAME IS NOT NULL"))
                .map(ExecutionLog::getExtensionName)
                .filter(name -> StringUtils.isBlank(query) || StringUtils.containsIgnoreCase(name, query))
                .distinct().sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.toList());
    }

    @Override
    public Collection<ExecutionLogModel> findLogsByDateRangeAndStatus(Date from, Date to, String... outcomes) {
        if (outcomes.length == 0) {
            return Collections.emptyList();
        }
        // The parameters follow the placeholder order: from, to, then the outcomes.
        List<Object> params = new ArrayList<>(Arrays.asList(from, to));
        params.addAll(Arrays.asList(outcomes));
        return models(ao.find(ExecutionLog.class, Query.select()
                .where("EXECUTED_AT >= ? AND EXECUTED_AT <= ? AND " + outcomeIn(Arrays.asList(outcomes)), params.toArray())
                .order(NEWEST_FIRST)));
    }

    @Override
    public Collection<ExecutionLogDailyAggregateModel> getAggregatesByDateRange(Date from, Date to) {
        // from is moved back to the start of its day, so that day's aggregate, dated at its start,
        // is included. to is compared as given.
        return getAggregates().filter(x -> !x.getDate().before(startOfDay(from)) && !x.getDate().after(to))
                .collect(Collectors.toList());
    }

    @Override
    public Stream<ExecutionLogDailyAggregateModel> getAggregates() {
        // Loads all aggregates and sorts them in memory, latest day first.
        return Arrays.stream(ao.find(ExecutionLogDailyAggregate.class)).map(ExecutionLogDailyAggregateModel::from)
                .sorted(Comparator.comparing(ExecutionLogDailyAggregateModel::getDate).reversed());
    }

    @Override
    public Map.Entry<Integer, Integer> getErrorsAndWarningCounts(String correlationId) {
        // The key is the failure count and the value is the warning count.
        ExecutionLog[] logs = ao.find(ExecutionLog.class, "CORRELATION_ID = ? AND ACKNOWLEDGED = ? AND OUTDATED = ?",
                correlationId, false, false);
        return new AbstractMap.SimpleEntry<>(
                (int) Arrays.stream(logs).filter(x -> x.getOutcome() == ExecutionOutcome.FAILURE).count(),
                (int) Arrays.stream(logs).filter(x -> x.getOutcome() == ExecutionOutcome.WARNING).count());
    }

    /**
     * Saves each row on its own, one save per log.
     */
    private void update(ExecutionLog[] logs, Consumer<ExecutionLog> change) {
        for (ExecutionLog entity : logs) {
            change.accept(entity);
            entity.save();
        }
    }

    @Override
    public void acknowledgeLogs(String correlationId, boolean outdated, Date upTo) {
        update(ao.find(ExecutionLog.class, "CORRELATION_ID = ? AND OUTDATED = ? AND EXECUTED_AT <= ?", correlationId, outdated, upTo),
                x -> x.setAcknowledged(true));
    }

    @Override
    public void acknowledgeLog(String correlationId, Integer logId) {
        update(ao.find(ExecutionLog.class, "CORRELATION_ID = ? AND ID = ?", correlationId, logId), x -> x.setAcknowledged(true));
    }

    @Override
    public void acknowledgeLogs() {
        update(ao.find(ExecutionLog.class, "ACKNOWLEDGED = ?", false), x -> x.setAcknowledged(true));
    }

    @Override
    public void deleteAll(boolean successes, boolean warnings, boolean errors) {
        List<String> outcomes = outcomes(successes, warnings, errors);
        if (!outcomes.isEmpty()) {
            // Deletes across every correlation id and leaves the daily aggregates unchanged.
            ao.deleteWithSQL(ExecutionLog.class, outcomeIn(outcomes), outcomes.toArray());
        }
    }

    @Override
    public void migrateLogs(String oldCorrelationId, String newCorrelationId) {
        update(ao.find(ExecutionLog.class, "CORRELATION_ID = ?", oldCorrelationId), x -> x.setCorrelationId(newCorrelationId));
    }

    @Override
    public void markLogsAsOutdated(String correlationId) {
        update(ao.find(ExecutionLog.class, "CORRELATION_ID = ?", correlationId), x -> x.setOutdated(true));
    }
}
