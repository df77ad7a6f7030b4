// Stand-in for Jira's field input handling (a form's text values into field values) (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies the text values of a create or edit (field id -> values) to an issue, as Jira's fields read their form
 * values: ids for constants, options, versions and components; user names; dates in Jira's or ISO format.
 */
class FieldInput {
    /**
     * Jira parses dates in its configured formats. This stub tries these fixed patterns in order
     * and takes the first one that consumes the whole text.
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "d/MMM/yy h:mm a", "d/MMM/yy"};
    private static final Pattern DURATION_PART = Pattern.compile("(\\d+)\\s*([wdhm]?)");
    /**
     * The 8-hour day, the 5-day week and minutes for a bare number are fixed here, while Jira
     * reads all three from its time tracking settings. For example, 1w = 5 × 8 × 3600 = 144000
     * seconds.
     */
    private static final Map<String, Long> UNIT_SECONDS = Map.of("w", 5 * 8 * 3600L, "d", 8 * 3600L, "h", 3600L, "m", 60L, "", 60L);

    private final Issues issues;

    FieldInput(Issues issues) {
        this.issues = issues;
    }

    void apply(StandinIssue issue, Map<String, String[]> params, ErrorCollection errors) {
        for (Map.Entry<String, String[]> param : params.entrySet()) {
            String fieldId = param.getKey();
            if (fieldId.contains(":") || IssueFieldConstants.PROJECT.equals(fieldId) || fieldId.startsWith(IssueFieldConstants.ISSUE_LINKS + "-")) {
                continue; // a cascading select's child level is read with its parent, the links' type and issues with "issuelinks"
            }
            List<String> values = new ArrayList<>();
            for (String value : param.getValue()) {
                if (value != null && !value.trim().isEmpty()) {
                    values.add(value.trim());
                }
            }
            try {
                applyOne(issue, fieldId, values, params, errors);
            } catch (RuntimeException | ParseException e) {
                errors.addError(fieldId, "Invalid value for " + fieldId + ": " + values + " (" + e.getMessage() + ")");
            }
        }
    }

    private void applyOne(StandinIssue issue, String fieldId, List<String> values, Map<String, String[]> params, ErrorCollection errors)
            throws ParseException {
        String first = values.isEmpty() ? null : values.get(0);
        switch (fieldId) {
            case IssueFieldConstants.ISSUE_TYPE:
                issue.setIssueType(issues.constants.getIssueType(first));
                return;
            case IssueFieldConstants.SUMMARY:
            case IssueFieldConstants.DESCRIPTION:
            case IssueFieldConstants.ENVIRONMENT:
                issue.setStoredValue(fieldId, first);
                return;
            case IssueFieldConstants.ASSIGNEE:
            case IssueFieldConstants.REPORTER:
                // A value of "-1" leaves the issue unassigned here, while in Jira it means
                // automatic assignment to the project's default assignee.
                issue.setStoredValue(fieldId, first == null || "-1".equals(first) ? null : user(first));
                return;
            case IssueFieldConstants.PRIORITY:
                issue.setPriority(issues.constants.getPriority(first));
                return;
            case IssueFieldConstants.RESOLUTION:
                issue.setResolution(issues.constants.getResolution(first));
                return;
            case IssueFieldConstants.STATUS:
                issue.setStatus(issues.constants.getStatus(first));
                return;
            case IssueFieldConstants.DUE_DATE:
                issue.setDueDate(first == null ? null : date(first));
                return;
            case IssueFieldConstants.LABELS:
                issue.setLabels(labels(issue, values));
                return;
            case IssueFieldConstants.COMPONENTS:
                List<ProjectComponent> components = new ArrayList<>();
                for (String id : values) {
                    components.add(required(issues.projects.getProjectComponent(Long.valueOf(id)), id));
                }
                issue.setComponent(components);
                return;
            case IssueFieldConstants.FIX_FOR_VERSIONS:
            case IssueFieldConstants.AFFECTED_VERSIONS:
                issue.setStoredValue(fieldId, values.isEmpty() ? null : versions(values));
                return;
            case IssueFieldConstants.ISSUE_LINKS:
                String[] description = params.get(IssueFieldConstants.ISSUE_LINKS + "-linktype");
                String[] keys = params.get(IssueFieldConstants.ISSUE_LINKS + "-issues");
                for (IssueLinkType type : issues.links.getIssueLinkTypes()) {
                    if (description != null && keys != null && (description[0].equals(type.getOutward()) || description[0].equals(type.getInward()))) {
                        issue.getModifiedFields().put(fieldId, new ModifiedValue<>(null, new LinkingValue(type, description[0], Arrays.asList(keys))));
                        return;
                    }
                }
                errors.addError(fieldId, "Choose a link type and the issues to link");
                return;
            case IssueFieldConstants.TIME_ORIGINAL_ESTIMATE:
            case IssueFieldConstants.TIME_ESTIMATE:
            case IssueFieldConstants.TIME_SPENT:
                issue.setStoredValue(fieldId, first == null ? null : duration(first));
                return;
            default:
        }
        CustomField field = issues.fields.getCustomFieldObject(fieldId);
        if (field == null) {
            errors.addError(fieldId, "Field '" + fieldId + "' cannot be set. It is not on the appropriate screen, or unknown.");
            return;
        }
        issue.setCustomFieldValue(field, customValue(issue, field, values, params.get(fieldId + ":1")));
    }

    /** A custom field's value from its text form, by the kind of value its type holds. */
    private Object customValue(StandinIssue issue, CustomField field, List<String> values, String[] childLevel) throws ParseException {
        if (values.isEmpty()) {
            return null;
        }
        CustomFieldType<?, ?> type = field.getCustomFieldType();
        String kind = type.getKey().substring(type.getKey().indexOf(':') + 1);
        Options options = issues.fields.getOptions(field.getRelevantConfig(issue));
        switch (kind) {
            case "float":
                return Double.valueOf(values.get(0));
            case "datepicker":
            case "datetime":
                return date(values.get(0));
            case "userpicker":
                return user(values.get(0));
            case "multiuserpicker":
                List<ApplicationUser> users = new ArrayList<>();
                for (String value : splitEach(values)) {
                    users.add(user(value));
                }
                return users;
            case "grouppicker":
            case "multigrouppicker":
                List<Group> groups = new ArrayList<>();
                for (String value : splitEach(values)) {
                    groups.add(group(value));
                }
                return groups;
            case "select":
            case "radiobuttons":
                return option(options, values.get(0));
            case "multiselect":
            case "multicheckboxes":
                List<Option> selected = new ArrayList<>();
                for (String value : values) {
                    selected.add(option(options, value));
                }
                return selected;
            case "cascadingselect":
                Map<String, Option> levels = new LinkedHashMap<>();
                levels.put(null, option(options, values.get(0)));
                if (childLevel != null && childLevel.length > 0 && childLevel[0] != null && !childLevel[0].isEmpty()) {
                    levels.put("1", option(options, childLevel[0]));
                }
                return levels;
            case "version":
            case "multiversion":
                return versions(splitEach(values));
            case "labels":
                return labels(issue, values);
            case "project":
                return required(issues.projects.getProjectObj(Long.valueOf(values.get(0))), values.get(0));
            default:
                // Any other type keeps its first text as it is, while Jira converts the value
                // through the field's own type.
                return values.get(0);
        }
    }

    private static List<String> splitEach(List<String> values) {
        List<String> out = new ArrayList<>();
        for (String value : values) {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    out.add(part.trim());
                }
            }
        }
        return out;
    }

    private static <T> T required(T value, String text) {
        if (value == null) {
            throw new IllegalArgumentException("'" + text + "' is not valid");
        }
        return value;
    }

    private ApplicationUser user(String nameOrKey) {
        ApplicationUser user = issues.users.getUserByName(nameOrKey);
        return required(user != null ? user : issues.users.getUserByKey(nameOrKey), nameOrKey);
    }

    private Group group(String name) {
        required(issues.users.groupExists(name) ? name : null, name);
        return issues.users.getGroup(name);
    }

    private static Option option(Options options, String id) {
        return required(options.getOptionById(Long.valueOf(id)), id);
    }

    private List<Version> versions(List<String> ids) {
        List<Version> versions = new ArrayList<>();
        for (String id : ids) {
            versions.add(required(issues.projects.getVersion(Long.valueOf(id)), id));
        }
        return versions;
    }

    private static Set<Label> labels(StandinIssue issue, List<String> values) {
        Set<Label> labels = new LinkedHashSet<>();
        for (String value : values) {
            for (String label : value.split("\\s+")) {
                if (!label.isEmpty()) {
                    labels.add(new Label(null, issue.getId(), label));
                }
            }
        }
        return labels;
    }

    static Timestamp date(String text) throws ParseException {
        for (String format : DATE_FORMATS) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format, Locale.ENGLISH);
                parser.setLenient(false);
                java.text.ParsePosition position = new java.text.ParsePosition(0);
                java.util.Date date = parser.parse(text, position);
                if (date != null && position.getIndex() == text.length()) {
                    return new Timestamp(date.getTime());
                }
            } catch (IllegalArgumentException ignored) {
                // try the next format
            }
        }
        throw new ParseException("not a date: " + text + " (expected one of " + Arrays.toString(DATE_FORMATS) + ")", 0);
    }

    /** Seconds, from Jira's time tracking text ("2d 4h 30m", a day 8 hours, a week 5 days); a bare number is in minutes, Jira's default unit. */
    static Long duration(String text) {
        if (!text.matches("(\\d+\\s*[wdhm]?\\s*)+")) {
            throw new IllegalArgumentException("not a duration: " + text);
        }
        Matcher part = DURATION_PART.matcher(text);
        long seconds = 0;
        while (part.find()) {
            seconds += Long.parseLong(part.group(1)) * UNIT_SECONDS.get(part.group(2));
        }
        return seconds;
    }
}
