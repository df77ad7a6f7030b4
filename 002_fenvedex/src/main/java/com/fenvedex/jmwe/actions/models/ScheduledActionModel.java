/*
 * Models a scheduled action, adding a JQL query, an issue cap, a run-as user and schedule strings
 * to the parent's name, description and post-functions. Instances come from JSON through the
 * annotated constructor, or from stored and draft transfer objects through two from factories.
 * Those factories differ only in which post-function array they read and which draft flag they
 * pass. validate layers non-blank checks and a cap of 1000 issues on the parent's checks, throwing
 * IllegalArgumentException at the first failure. Only enabled can change after construction.
 */
package com.fenvedex.jmwe.actions.models;

import com.fenvedex.jmwe.Constants;
import com.fenvedex.jmwe.actions.storage.DraftScheduledActionTO;
import com.fenvedex.jmwe.actions.storage.ScheduledActionTO;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unknown JSON keys are ignored rather than failing deserialization, so extra properties in stored
 * or client JSON do no harm.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduledActionModel extends ActionModel {
    private boolean enabled;
    private String jql;
    private int maxIssues;
    private String runAsUser;
    private String scheduleDesc;
    private String schedule;
    private static final Logger log = LoggerFactory.getLogger(ScheduledActionModel.class);

    @JsonCreator
    public ScheduledActionModel(
            @JsonProperty("id") String id,
            @JsonProperty("name") String name,
            @JsonProperty("description") String description,
            @JsonProperty("postFunctions") List<PostFunctionModel> postFunctions,
            @JsonProperty("enabled") boolean enabled,
            @JsonProperty("jql") String jql,
            @JsonProperty("maxIssues") Integer maxIssues,
            @JsonProperty("runAsUser") String runAsUser,
            @JsonProperty("scheduleDesc") String scheduleDesc,
            @JsonProperty("schedule") String schedule,
            @JsonProperty("stopAtErrors") boolean stopAtErrors,
            @JsonProperty("draft") boolean isDraft
    ) {
        super(id, name, description, postFunctions, stopAtErrors, isDraft);
        this.enabled = enabled;
        this.jql = jql;
        // maxIssues arrives as a boxed Integer, so a missing or null value falls back to
        // Constants.SCHEDULED_ACTION_DEFAULT_MAX_ISSUES instead of failing when unboxed into the
        // int field.
        this.maxIssues = Optional.ofNullable(maxIssues).orElse(Constants.SCHEDULED_ACTION_DEFAULT_MAX_ISSUES);
        this.runAsUser = runAsUser;
        this.scheduleDesc = scheduleDesc;
        this.schedule = schedule;
    }

    /**
     * Converts each stored post-function and always passes draft false.
     */
    public static ScheduledActionModel from(ScheduledActionTO entity) {
        return new ScheduledActionModel(
                entity.getID(),
                entity.getName(),
                entity.getDescription(),
                Arrays.stream(entity.getPostFunctions()).map(PostFunctionModel::from).collect(Collectors.toList()),
                entity.getEnabled(),
                entity.getJql(),
                entity.getMaxIssues(),
                entity.getRunAsUser(),
                entity.getScheduleDesc(),
                entity.getSchedule(),
                entity.getStopAtErrors(),
                false);
    }

    /**
     * Reads the draft post-function array and always passes draft true, with every other argument
     * matching the non-draft factory.
     */
    public static ScheduledActionModel from(DraftScheduledActionTO entity) {
        return new ScheduledActionModel(
                entity.getID(),
                entity.getName(),
                entity.getDescription(),
                Arrays
                        .stream(entity.getDraftPostFunctions())
                        .map(PostFunctionModel::from)
                        .collect(Collectors.toList()),
                entity.getEnabled(),
                entity.getJql(),
                entity.getMaxIssues(),
                entity.getRunAsUser(),
                entity.getScheduleDesc(),
                entity.getSchedule(),
                entity.getStopAtErrors(),
                true);
    }

    @Override
    public void validate() {
        super.validate();
        // The checks run in a fixed order and stop at the first failure. Input missing both
        // runAsUser and jql reports only runAsUser, and whitespace-only strings count as empty.
        if (runAsUser == null || runAsUser.trim().isEmpty()) {
            throw new IllegalArgumentException("runAsUser cannot be null or empty");
        }
        if (jql == null || jql.trim().isEmpty()) {
            throw new IllegalArgumentException("JQL expression cannot be null or empty");
        }
        if (scheduleDesc == null || scheduleDesc.trim().isEmpty()) {
            throw new IllegalArgumentException("Schedule description cannot be null or empty");
        }
        if (schedule == null || schedule.trim().isEmpty()) {
            throw new IllegalArgumentException("Schedule cannot be null or empty");
        }
        // This is only an upper bound: 1000 passes and 1001 fails, and this method does not reject
        // zero or negative values.
        if (maxIssues > 1000) {
            throw new IllegalArgumentException("Max issues can't be more than 1000");
        }

    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getJql() {
        return this.jql;
    }

    public int getMaxIssues() {
        return this.maxIssues;
    }

    public String getRunAsUser() {
        return this.runAsUser;
    }

    public String getScheduleDesc() {
        return this.scheduleDesc;
    }

    public String getSchedule() {
        return this.schedule;
    }
}
