/*
 * Represents one execution log entry for display and download: outcome, time, message, stack trace
 * and the stack of ExecutionLocation entries showing where the run was. Entries come either from a
 * stored ExecutionLog through from, which parses its JSON location string into a stack, or from
 * success, failure and warning, which stamp the current time. Those three take the node id from
 * the Main entry at the bottom of the stack. Several getters use that bottom entry to look up the
 * user through Jira services at call time. The JsonFilter id means the serializing mapper must
 * supply a filter with this id.
 */
package com.fenvedex.jmwe.logging.models;

import com.atlassian.core.util.DateUtils;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.fenvedex.jmwe.logging.storage.ExecutionLog;
import com.fenvedex.jmwe.logging.storage.ExecutionOutcome;

import java.io.IOException;
import java.net.URI;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.Stack;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonFilter;
import org.codehaus.jackson.map.module.SimpleModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonFilter("download-filter")
public class ExecutionLogModel {
    private static Logger logger = LoggerFactory.getLogger(ExecutionLogModel.class);

    private Integer id;
    private String correlationId;
    private Date executedAt;
    private ExecutionOutcome outcome;
    private String stacktrace;
    private String message;
    /**
     * Index 0 is expected to be a Main entry and the top (peek) is the innermost step. Every
     * method that casts firstElement to Main relies on this order.
     */
    private Stack<ExecutionLocation> executionLocation;
    private boolean isAcknowledged;
    private boolean isOutdated;
    private String nodeId;

    private ExecutionLogModel(Integer id,
                              String correlationId,
                              Date executedAt,
                              ExecutionOutcome outcome,
                              String stacktrace,
                              String message,
                              Stack<ExecutionLocation> executionLocation,
                              boolean isAcknowledged,
                              boolean isOutdated,
                              String nodeId) {
        this.id = id;
        this.correlationId = correlationId;
        this.executedAt = executedAt;
        this.outcome = outcome;
        this.stacktrace = stacktrace;
        this.message = message;
        this.executionLocation = executionLocation;
        this.isAcknowledged = isAcknowledged;
        this.isOutdated = isOutdated;
        this.nodeId = nodeId;
    }

    /**
     * If the stored location string cannot be parsed, getStack returns an empty stack. The getters
     * that read the first or top element need at least one entry.
     */
    public static ExecutionLogModel from(ExecutionLog executionLog) {
        return new ExecutionLogModel(
                executionLog.getID(),
                executionLog.getCorrelationId(),
                executionLog.getExecutedAt(),
                executionLog.getOutcome(),
                executionLog.getStacktrace(),
                executionLog.getMessage(),
                getStack(executionLog.getExecutionLocation()),
                executionLog.getAcknowledged(),
                executionLog.getOutdated(),
                executionLog.getNodeId());
    }

    /**
     * The stack must be non-empty with a Main at index 0. An empty stack makes firstElement throw
     * NoSuchElementException, and a non-Main bottom entry makes the cast fail. The id is null and
     * both flags are false because the entry has not been stored yet.
     */
    public static ExecutionLogModel success(String correlationId, Stack<ExecutionLocation> executionLocation) {
        ExecutionLocation.Main mainLocation = (ExecutionLocation.Main) executionLocation.firstElement();

        return new ExecutionLogModel(
                null,
                correlationId,
                new Date(),
                ExecutionOutcome.SUCCESS,
                null,
                null,
                executionLocation,
                false,
                false,
                mainLocation.getNodeId());
    }

    /**
     * Follows the same construction as success, but also keeps the given stack trace and message.
     */
    public static ExecutionLogModel failure(String correlationId,
                                            Stack<ExecutionLocation> executionLocation,
                                            String stacktrace,
                                            String message) {
        ExecutionLocation.Main mainLocation = (ExecutionLocation.Main) executionLocation.firstElement();
        return new ExecutionLogModel(
                null,
                correlationId,
                new Date(),
                ExecutionOutcome.FAILURE,
                stacktrace,
                message,
                executionLocation,
                false,
                false,
                mainLocation.getNodeId());
    }

    /**
     * Matches failure in every field except the outcome.
     */
    public static ExecutionLogModel warning(String correlationId,
                                            Stack<ExecutionLocation> executionLocation,
                                            String stacktrace,
                                            String message) {
        ExecutionLocation.Main mainLocation = (ExecutionLocation.Main) executionLocation.firstElement();
        return new ExecutionLogModel(
                null,
                correlationId,
                new Date(),
                ExecutionOutcome.WARNING,
                stacktrace,
                message,
                executionLocation,
                false,
                false,
                mainLocation.getNodeId());
    }

    public String getCorrelationId() {
        return correlationId;
    }

    /**
     * The raw Date is excluded from JSON. The serialized "executedAt" is the string returned by
     * getExecutedAt.
     */
    @JsonIgnore
    public Date getRawExecutedAt() {
        return executedAt;
    }

    @JsonIgnore
    public String getUTCFormattedExecutedAt() {
        return getFormattedExecutedAt(ZoneOffset.UTC);
    }

    @JsonIgnore
    public String getFormattedExecutedAt(ZoneId zoneId) {
        return executedAt.toInstant().atZone(zoneId).format(DateTimeFormatter.ISO_DATE_TIME);
    }

    /**
     * Instant.toString always prints in UTC with a trailing "Z", whatever the server zone.
     */
    public String getExecutedAt() {
        return executedAt.toInstant().toString();
    }

    public ExecutionOutcome getOutcome() {
        return outcome;
    }

    public String getStacktrace() {
        return stacktrace;
    }

    // Only the part of the trace before the GroovyExpression frames is kept
    public String getGroovyStacktrace() {
        // This applies only when the innermost location is a GroovyScript or Conditional and the
        // outcome is FAILURE; otherwise the result is null. With limit 2, element 0 is the text
        // before the first marker. If the marker is absent, the whole trace comes back trimmed.
        if (((executionLocation.peek() instanceof ExecutionLocation.GroovyScript)
                || executionLocation.peek() instanceof ExecutionLocation.Conditional)
                && outcome == ExecutionOutcome.FAILURE) {
            return stacktrace.split("com\\.fenvedex\\.groovy\\.GroovyExpression", 2)[0].trim();
        }

        return null;
    }

    public String getMessage() {
        return message;
    }

    public Stack<ExecutionLocation> getExecutionLocation() {
        return executionLocation;
    }

    /**
     * The registered LocationDeserializer lets each array element choose its subclass by
     * "locationType". Elements are pushed in array order, so [Main, Iteration, GroovyScript] gives
     * firstElement Main and peek GroovyScript.
     */
    private static Stack<ExecutionLocation> getStack(String original) {
        Stack<ExecutionLocation> temp = new Stack<>();
        ObjectMapper mapper = new ObjectMapper();
        SimpleModule module = new SimpleModule("deserializeExecutionLocation", Version.unknownVersion());
        module.addDeserializer(ExecutionLocation.class, new ExecutionLocation.LocationDeserializer());
        mapper.registerModule(module);

        try {
            ExecutionLocation[] values = mapper.readValue(original, ExecutionLocation[].class);
            for (ExecutionLocation value : values) {
                temp.push(value);
            }

            return temp;
        } catch (IOException ex) {
            logger.warn(ex.getMessage());

            return new Stack<>();
        }
    }

    public boolean isAcknowledged() {
        return isAcknowledged;
    }

    public boolean isOutdated() {
        return isOutdated;
    }

    public Integer getId() {
        return id;
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Measured against the current time on each call, so the text changes between calls. It always
     * uses the English resource bundle, whatever the viewer's locale.
     */
    public String getTimeDifference() {
        return DateUtils.dateDifference(
                new Date().getTime(),
                executedAt.getTime(),
                3L,
                ComponentAccessor.getI18nHelperFactory().getInstance(Locale.ENGLISH).getResourceBundle());
    }

    /**
     * Falls back to the raw user key when the user manager finds no user for it.
     */
    public String getUserFullName() {
        String userKey = ((ExecutionLocation.Main) executionLocation.firstElement()).getUserKey();

        return Optional.ofNullable(ComponentAccessor.getUserManager().getUserByKey(userKey))
                .map(ApplicationUser::getDisplayName)
                .orElse(userKey);
    }

    /**
     * Returns an empty string when no user exists for the key, because URI.create("") is the
     * fallback.
     */
    public String getUserAvatar() {
        String userKey = ((ExecutionLocation.Main) executionLocation.firstElement()).getUserKey();

        return Optional.ofNullable(ComponentAccessor.getUserManager().getUserByKey(userKey))
                .map((user) -> ComponentAccessor
                        .getAvatarService()
                        .getAvatarUrlNoPermCheck(
                                user,
                                Avatar.Size.NORMAL))
                .orElse(URI.create(""))
                .toString();
    }
}
