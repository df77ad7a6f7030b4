package com.fenvedex.workflow.utils;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.fenvedex.jsd.adapter.JSDAdapter;
import com.fenvedex.jsd.adapter.JSDAdapterService;

import groovy.lang.GString;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The field codec of every module: reads any field of an issue (as Jira holds it, or in a form friendly to scripts),
 * wraps values in {@link FieldValueHolder}s, turns text, Groovy results and other fields' values into the values a
 * field holds (creating missing options, versions and components when asked), sets them on issues while recording
 * change items, and writes them into IssueInputParameters.
 */
public class FieldValueService {
    private static final Logger log = LoggerFactory.getLogger(FieldValueService.class);
    /**
     * date() tries these in order. A format counts only when it consumes the whole text, so
     * "yyyy-MM-dd HH:mm" text fails the patterns with seconds and matches the sixth.
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss.S", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy",
            "d/MMM/yy h:mm a", "d/MMM/yy"};
    /**
     * The text forms used for dates in input parameters, and for the displayed change history.
     */
    private static final String INPUT_DATE = "d/MMM/yy";
    private static final String INPUT_DATETIME = "d/MMM/yy h:mm a";
    /**
     * One duration part: a number with an optional decimal, then a unit letter, e.g. "1.5h" gives
     * 1.5 and "h".
     */
    private static final Pattern DURATION_PART = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*([wdhms])");

    /** The kinds of values fields hold (the data types of the script tester's field info). */
    enum Kind {
        TEXT, USER, USERS, GROUP, GROUPS, OPTION, OPTIONS, CASCADING, VERSION, VERSIONS, COMPONENTS, LABELS, PRIORITY, STATUS,
        RESOLUTION, ISSUETYPE, SECURITYLEVEL, DATE, DATETIME, DOUBLE, DURATION, PROJECT, ISSUELINKS, COMMENTS, WATCHERS,
        VP_ORIGIN, ORGANIZATIONS, READ_ONLY;

        /**
         * Only these kinds take appendBase in setFieldValue. VERSION, GROUP and CASCADING are
         * single values even though Jira stores some of them as collections.
         */
        boolean isMulti() {
            return this == USERS || this == GROUPS || this == OPTIONS || this == VERSIONS || this == COMPONENTS || this == LABELS
                    || this == WATCHERS || this == ISSUELINKS || this == ORGANIZATIONS;
        }
    }

    /**
     * System kinds are keyed by field id. Custom kinds are keyed by the part of the type key after
     * the first ':'.
     */
    private static final Map<String, Kind> SYSTEM_KINDS = new LinkedHashMap<>();
    private static final Map<String, Kind> CUSTOM_KINDS = new LinkedHashMap<>();

    static {
        for (String id : new String[]{"summary", "description", "environment"}) {
            SYSTEM_KINDS.put(id, Kind.TEXT);
        }
        SYSTEM_KINDS.put("assignee", Kind.USER);
        SYSTEM_KINDS.put("reporter", Kind.USER);
        SYSTEM_KINDS.put("priority", Kind.PRIORITY);
        SYSTEM_KINDS.put("status", Kind.STATUS);
        SYSTEM_KINDS.put("resolution", Kind.RESOLUTION);
        SYSTEM_KINDS.put("issuetype", Kind.ISSUETYPE);
        SYSTEM_KINDS.put("security", Kind.SECURITYLEVEL);
        SYSTEM_KINDS.put("labels", Kind.LABELS);
        SYSTEM_KINDS.put("components", Kind.COMPONENTS);
        SYSTEM_KINDS.put("fixVersions", Kind.VERSIONS);
        SYSTEM_KINDS.put("versions", Kind.VERSIONS);
        SYSTEM_KINDS.put("duedate", Kind.DATE);
        SYSTEM_KINDS.put("timeoriginalestimate", Kind.DURATION);
        SYSTEM_KINDS.put("timeestimate", Kind.DURATION);
        SYSTEM_KINDS.put("timespent", Kind.DURATION);
        SYSTEM_KINDS.put("issuelinks", Kind.ISSUELINKS);
        SYSTEM_KINDS.put("comment", Kind.COMMENTS);
        SYSTEM_KINDS.put("watches", Kind.WATCHERS);
        for (String type : new String[]{"textfield", "textarea", "url", "readonlyfield"}) {
            CUSTOM_KINDS.put(type, Kind.TEXT);
        }
        CUSTOM_KINDS.put("float", Kind.DOUBLE);
        CUSTOM_KINDS.put("importid", Kind.DOUBLE);
        CUSTOM_KINDS.put("datepicker", Kind.DATE);
        CUSTOM_KINDS.put("datetime", Kind.DATETIME);
        CUSTOM_KINDS.put("userpicker", Kind.USER);
        CUSTOM_KINDS.put("multiuserpicker", Kind.USERS);
        CUSTOM_KINDS.put("grouppicker", Kind.GROUP);
        CUSTOM_KINDS.put("multigrouppicker", Kind.GROUPS);
        CUSTOM_KINDS.put("select", Kind.OPTION);
        CUSTOM_KINDS.put("radiobuttons", Kind.OPTION);
        CUSTOM_KINDS.put("multiselect", Kind.OPTIONS);
        CUSTOM_KINDS.put("multicheckboxes", Kind.OPTIONS);
        CUSTOM_KINDS.put("cascadingselect", Kind.CASCADING);
        CUSTOM_KINDS.put("version", Kind.VERSION);
        CUSTOM_KINDS.put("multiversion", Kind.VERSIONS);
        CUSTOM_KINDS.put("labels", Kind.LABELS);
        CUSTOM_KINDS.put("project", Kind.PROJECT);
        CUSTOM_KINDS.put("vp-origin", Kind.VP_ORIGIN);
        CUSTOM_KINDS.put("sd-customer-organizations", Kind.ORGANIZATIONS);
    }

    public final JSDAdapterService jsdAdapterService;
    private final FieldManager fieldManager;
    private final CustomFieldManager customFieldManager;
    private final OptionsManager optionsManager;
    private final IssueManager issueManager;
    private final IssueLinkManager issueLinkManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final ConstantsManager constantsManager;
    private final ProjectManager projectManager;
    private final VersionManager versionManager;
    private final ProjectComponentManager projectComponentManager;
    private final UserManager userManager;
    private final GroupManager groupManager;
    private final WatcherManager watcherManager;
    private final CommentManager commentManager;
    private final JiraAuthenticationContext authenticationContext;

    public FieldValueService(JSDAdapterService jsdAdapterService, FieldManager fieldManager, CustomFieldManager customFieldManager,
                             OptionsManager optionsManager, IssueManager issueManager, IssueLinkManager issueLinkManager,
                             IssueLinkTypeManager issueLinkTypeManager, ConstantsManager constantsManager, ProjectManager projectManager,
                             VersionManager versionManager, ProjectComponentManager projectComponentManager, UserManager userManager,
                             GroupManager groupManager, WatcherManager watcherManager, CommentManager commentManager,
                             JiraAuthenticationContext authenticationContext) {
        this.jsdAdapterService = jsdAdapterService;
        this.fieldManager = fieldManager;
        this.customFieldManager = customFieldManager;
        this.optionsManager = optionsManager;
        this.issueManager = issueManager;
        this.issueLinkManager = issueLinkManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.constantsManager = constantsManager;
        this.projectManager = projectManager;
        this.versionManager = versionManager;
        this.projectComponentManager = projectComponentManager;
        this.userManager = userManager;
        this.groupManager = groupManager;
        this.watcherManager = watcherManager;
        this.commentManager = commentManager;
        this.authenticationContext = authenticationContext;
    }

    static Kind kindOf(Field field) {
        if (field instanceof CustomField) {
            String key = ((CustomField) field).getCustomFieldType().getKey();
            // A key without ':' is looked up whole, since indexOf gives -1 and the substring
            // starts at 0. Unknown custom types count as TEXT, and unknown system fields as
            // READ_ONLY, which parse refuses to set.
            return CUSTOM_KINDS.getOrDefault(key.substring(key.indexOf(':') + 1), Kind.TEXT);
        }
        return SYSTEM_KINDS.getOrDefault(field.getId(), Kind.READ_ONLY);
    }

    public static EntityProperty getEntityPropertyOrNull(EntityPropertyService.PropertyResult propertyResult) {
        return propertyResult == null ? null : propertyResult.getEntityProperty().getOrNull();
    }

    // ---- reading

    /**
     * The field's value on the issue: as Jira holds it, or (scriptFriendly) with collections as lists, labels as
     * texts, single-version and group fields as their one value, issue links with their direction and watchers as users.
     */
    public Object getFieldValueFromIssue(Issue issue, Field field, boolean scriptFriendly) {
        Object value = rawValue(issue, field);
        // Raw values, and null values, go back unchanged.
        if (!scriptFriendly || value == null) {
            return value;
        }
        Kind kind = kindOf(field);
        // Without the adapter, a request type value falls through to the generic handling below.
        JSDAdapter adapter = kind == Kind.VP_ORIGIN ? jsdAdapterService.getAdapter() : null;
        if (adapter != null) {
            return adapter.getRequestType(issue, value);
        }
        if (value instanceof Collection) {
            // Scripts get a new list, so changes to it do not reach the collection the issue
            // holds.
            List<Object> list = new ArrayList<>((Collection<?>) value);
            if (kind == Kind.LABELS) {
                return list.stream().map(l -> ((Label) l).getLabel()).collect(Collectors.toList());
            }
            if (kind == Kind.ISSUELINKS) {
                return list.stream().map(l -> new IssueLinkWithDirection(issue, (IssueLink) l)).collect(Collectors.toList());
            }
            // Single-version and group pickers hold a collection; scripts see its first element,
            // or null when it is empty.
            if (kind == Kind.VERSION || kind == Kind.GROUP) {
                return list.isEmpty() ? null : list.get(0);
            }
            return list;
        }
        // Maps are not collections, so a cascading select's map is returned as it is.
        return value;
    }

    private Object rawValue(Issue issue, Field field) {
        if (issue == null || field == null) {
            return null;
        }
        if (field instanceof CustomField) {
            return issue.getCustomFieldValue((CustomField) field);
        }
        switch (field.getId()) {
            case IssueFieldConstants.ISSUE_KEY:
                return issue.getKey();
            case IssueFieldConstants.PROJECT:
                return issue.getProjectObject();
            case IssueFieldConstants.ISSUE_TYPE:
                return issue.getIssueType();
            case IssueFieldConstants.SUMMARY:
                return issue.getSummary();
            case IssueFieldConstants.DESCRIPTION:
                return issue.getDescription();
            case IssueFieldConstants.ENVIRONMENT:
                return issue.getEnvironment();
            case IssueFieldConstants.ASSIGNEE:
                return issue.getAssignee();
            case IssueFieldConstants.REPORTER:
                return issue.getReporter();
            case IssueFieldConstants.CREATOR:
                return issue.getCreator();
            case IssueFieldConstants.CREATED:
                return issue.getCreated();
            case IssueFieldConstants.UPDATED:
                return issue.getUpdated();
            case IssueFieldConstants.DUE_DATE:
                return issue.getDueDate();
            case IssueFieldConstants.RESOLUTION_DATE:
                return issue.getResolutionDate();
            case IssueFieldConstants.STATUS:
                return issue.getStatus();
            case IssueFieldConstants.PRIORITY:
                return issue.getPriority();
            case IssueFieldConstants.RESOLUTION:
                return issue.getResolution();
            case IssueFieldConstants.LABELS:
                // Empty collections are reported as null, so an empty field and a cleared value
                // (parse gives null) compare equal in sameValue and record no change.
                return emptyToNull(issue.getLabels());
            case IssueFieldConstants.COMPONENTS:
                return emptyToNull(issue.getComponents());
            case IssueFieldConstants.FIX_FOR_VERSIONS:
                return emptyToNull(issue.getFixVersions());
            case IssueFieldConstants.AFFECTED_VERSIONS:
                return emptyToNull(issue.getAffectedVersions());
            case IssueFieldConstants.TIME_ORIGINAL_ESTIMATE:
                return issue.getOriginalEstimate();
            case IssueFieldConstants.TIME_ESTIMATE:
                return issue.getEstimate();
            case IssueFieldConstants.TIME_SPENT:
                return issue.getTimeSpent();
            case IssueFieldConstants.SECURITY:
                // The level id, the same Long form that parse gives for SECURITYLEVEL and apply
                // sets.
                return issue.getSecurityLevelId();
            case IssueFieldConstants.VOTES:
                return issue.getVotes();
            case IssueFieldConstants.WATCHES:
                return emptyToNull(watcherManager.getWatchersUnsorted(issue));
            case IssueFieldConstants.SUBTASKS:
                return emptyToNull(issue.getSubTaskObjects());
            case IssueFieldConstants.ATTACHMENT:
                return emptyToNull(issue.getAttachments());
            case IssueFieldConstants.COMMENT:
                return emptyToNull(commentManager.getComments(issue));
            case IssueFieldConstants.ISSUE_LINKS:
                // Both directions, outward links first.
                List<IssueLink> links = new ArrayList<>(issueLinkManager.getOutwardLinks(issue.getId()));
                links.addAll(issueLinkManager.getInwardLinks(issue.getId()));
                return emptyToNull(links);
            default:
                return null;
        }
    }

    private static Object emptyToNull(Collection<?> values) {
        return values == null || values.isEmpty() ? null : values;
    }

    /** A text, scalar or list in the form other fields and templates compare: names, keys and texts. */
    public Object convertToScalar(Object value, Field field) {
        // Users become user names, projects and issues become keys, other entities become names,
        // and GStrings become Strings. Everything else, collections included, is returned
        // unchanged.
        if (value instanceof Option) {
            return ((Option) value).getValue();
        }
        if (value instanceof ApplicationUser) {
            return ((ApplicationUser) value).getName();
        }
        if (value instanceof IssueConstant) {
            return ((IssueConstant) value).getName();
        }
        if (value instanceof Version) {
            return ((Version) value).getName();
        }
        if (value instanceof ProjectComponent) {
            return ((ProjectComponent) value).getName();
        }
        if (value instanceof Label) {
            return ((Label) value).getLabel();
        }
        if (value instanceof Group) {
            return ((Group) value).getName();
        }
        if (value instanceof Project) {
            return ((Project) value).getKey();
        }
        if (value instanceof Issue) {
            return ((Issue) value).getKey();
        }
        return value instanceof GString ? value.toString() : value;
    }

    // ---- value holders

    public FieldValueHolder createFieldValueHolder(Issue issue, String fieldId) {
        return createFieldValueHolder(issue, fieldId, false);
    }

    public FieldValueHolder createFieldValueHolder(Issue issue, String fieldId, boolean dontSplitOnCommas) {
        Field field = fieldManager.getField(fieldId);
        // An unknown field id is refused rather than read as empty.
        if (field == null) {
            throw new IllegalArgumentException("Unknown field: " + fieldId);
        }
        return createFieldValueHolder(fieldId, rawValue(issue, field), dontSplitOnCommas);
    }

    /** Wraps a value: a collection (or map) gives a multi-valued holder, anything else a single value (texts may be split later). */
    @SuppressWarnings("unchecked")
    public FieldValueHolder createFieldValueHolder(String fieldId, Object value, boolean dontSplitOnCommas) {
        // A null field id is allowed; the holder then has no custom field type.
        Field field = fieldId == null ? null : fieldManager.getField(fieldId);
        com.atlassian.jira.issue.customfields.CustomFieldType type = field instanceof CustomField ? ((CustomField) field).getCustomFieldType() : null;
        if (value instanceof Map) {
            value = new ArrayList<>(((Map<?, ?>) value).values()); // a cascading select's levels, parent first
        }
        if (value instanceof Collection) {
            // Users become user names in the holder's values, and the untouched value is kept
            // beside them.
            return new FieldValueHolder(((Collection<Object>) value).stream().map(FieldValueService::userName).collect(Collectors.toList()), value, type);
        }
        return new FieldValueHolder(userName(value), value, type, dontSplitOnCommas);
    }

    /** Users are handed on as their user names (a holder's texts are what callers look users up by). */
    private static Object userName(Object value) {
        return value instanceof ApplicationUser ? ((ApplicationUser) value).getName() : value;
    }

    /**
     * Wraps a script's result (GStrings as texts, arrays as lists), keeping the result itself as the original value; a
     * text result for a multi-valued field is a comma-separated list.
     */
    public FieldValueHolder createFieldValueHolderFomGroovyResult(Object result, String fieldId) {
        Object value = result;
        if (value instanceof GString) {
            value = value.toString();
        } else if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            List<Object> values = ((Collection<?>) value).stream().map(v -> v instanceof GString ? v.toString() : userName(v))
                    .collect(Collectors.toList());
            Field field = fieldManager.getField(fieldId);
            return new FieldValueHolder(values, result,
                    field instanceof CustomField ? ((CustomField) field).getCustomFieldType() : null);
        }
        Field field = fieldId == null ? null : fieldManager.getField(fieldId);
        return new FieldValueHolder(userName(value), result, field instanceof CustomField ? ((CustomField) field).getCustomFieldType() : null, false);
    }

    // ---- parsing values

    /** Where a value is parsed for: the project (versions, components) and the field configuration (options). */
    private static class Target {
        final Project project;
        final Function<CustomField, FieldConfig> config;

        Target(Project project, Function<CustomField, FieldConfig> config) {
            this.project = project;
            this.config = config;
        }
    }

    /** The values of a holder, texts split on commas unless told not to (labels also on spaces). */
    private static List<Object> items(FieldValueHolder holder, Kind kind, boolean dontSplitOnCommas) {
        // A null or empty holder gives an empty, modifiable list.
        if (holder == null || holder.isEmpty()) {
            return new ArrayList<>();
        }
        List<Object> items = new ArrayList<>();
        // The separator regex passed on: labels split on runs of spaces and commas, other kinds on
        // commas, and null means no split.
        for (Object value : holder.getMultiValues(kind == Kind.LABELS ? "[\\s,]+" : dontSplitOnCommas ? null : ",", false)) {
            // Nested maps and collections are flattened one level, except for cascading values,
            // where a map or list is one value.
            if (value instanceof Map && kind != Kind.CASCADING) {
                items.addAll(((Map<?, ?>) value).values());
            } else if (value instanceof Collection && kind != Kind.CASCADING) {
                items.addAll((Collection<?>) value);
            } else {
                items.add(value instanceof String ? ((String) value).trim() : value instanceof GString ? value.toString().trim() : value);
            }
        }
        // Null and empty items are dropped, so a text of only commas yields no items.
        items.removeIf(v -> v == null || v instanceof String && ((String) v).isEmpty());
        return items;
    }

    /** The value the field holds for a holder's values (null to clear the field). */
    Object parse(Field field, FieldValueHolder holder, Target target, boolean dontSplitOnCommas, boolean createMissingValues) {
        Kind kind = kindOf(field);
        // Single-value kinds take the holder as one item. A single value is kept as it is (a Date
        // or Number stays one), and several values are joined with ", ".
        List<Object> items = kind == Kind.TEXT || kind == Kind.DOUBLE || kind == Kind.DATE || kind == Kind.DATETIME || kind == Kind.DURATION
                ? (holder == null || holder.isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of(holder.getSingleStringValue(", ") == null ? ""
                : holder.isSingleValue() ? holder.getFirstValueOrNull() : holder.getSingleStringValue(", "))))
                : items(holder, kind, dontSplitOnCommas);
        // Nothing left, or one empty text, clears the field.
        if (items.isEmpty() || items.size() == 1 && "".equals(items.get(0))) {
            return null;
        }
        Object first = items.get(0);
        CustomField customField = field instanceof CustomField ? (CustomField) field : null;
        switch (kind) {
            case TEXT:
                // Non-texts go through convertToScalar first, so an option becomes its value and a
                // user becomes the user name.
                return first instanceof String ? first : FieldValueHolder.toCFString(convertToScalar(first, field));
            case USER:
                return user(first);
            case USERS:
            case WATCHERS:
                // Duplicates are found after lookup, so a user's name and key given together give
                // one user.
                return distinct(items, this::user);
            case GROUP:
                // A one-element list, the form that getFieldValueFromIssue unwraps for GROUP.
                return List.of(group(first));
            case GROUPS:
                return distinct(items, this::group);
            case OPTION:
                return option(target.config.apply(customField), first, null, createMissingValues);
            case OPTIONS:
                return distinct(items, v -> option(target.config.apply(customField), v, null, createMissingValues));
            case CASCADING:
                return cascading(target.config.apply(customField), items, createMissingValues);
            case VERSION:
                return List.of(version(target.project, first, createMissingValues));
            case VERSIONS:
                return distinct(items, v -> version(target.project, v, createMissingValues));
            case COMPONENTS:
                return distinct(items, v -> component(target.project, v, createMissingValues));
            case LABELS:
                // Labels are made with no id or issue. The result is a Set because apply casts the
                // labels value to Set<Label>.
                return new LinkedHashSet<>(distinct(items, v -> new Label(null, null, v instanceof Label ? ((Label) v).getLabel() : v.toString())));
            case PRIORITY:
                return constant(constantsManager.getPriorities(), first, "priority");
            case STATUS:
                return constant(constantsManager.getStatuses(), first, "status");
            case RESOLUTION:
                return constant(constantsManager.getResolutions(), first, "resolution");
            case ISSUETYPE:
                return constant(constantsManager.getAllIssueTypeObjects(), first, "issue type");
            case SECURITYLEVEL:
                // A text that is not a whole number makes Long.valueOf throw
                // NumberFormatException.
                return first instanceof Number ? ((Number) first).longValue() : Long.valueOf(first.toString());
            case DATE:
            case DATETIME:
                return date(first);
            case DOUBLE:
                return first instanceof Number ? ((Number) first).doubleValue() : Double.valueOf(first.toString().trim());
            case DURATION:
                return duration(first);
            case PROJECT:
                return project(first);
            case ISSUELINKS:
            case COMMENTS:
                // Links and comments stay as items; setFieldValue and
                // addValueToIssueInputParameters act on them.
                return items;
            case VP_ORIGIN:
                return requestType(target.project, first);
            case ORGANIZATIONS:
                return new ArrayList<>(jsm().getOrganizations(items.stream().map(v -> v instanceof CustomerOrganization
                        ? String.valueOf(((CustomerOrganization) v).getId()) : v.toString()).collect(Collectors.toList())));
            default:
                // READ_ONLY fields, and any kind not listed above, end here.
                throw new IllegalArgumentException("Field '" + field.getName() + "' cannot be set");
        }
    }

    private static <T> List<T> distinct(List<Object> items, Function<Object, T> convert) {
        // The first occurrence wins, and the order is kept.
        return new ArrayList<>(items.stream().map(convert).collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    private JSDAdapter jsm() {
        JSDAdapter adapter = jsdAdapterService.getAdapter();
        if (adapter == null) {
            throw new UnsupportedOperationException("Jira Service Management is not installed");
        }
        return adapter;
    }

    /** A request type ("portal key/request type key") from itself, that text, or the request type's name in the project. */
    private String requestType(Project project, Object value) {
        String text = value.toString().trim();
        // A text containing "/" is taken as a key already. Otherwise the request type is looked up
        // by name, and without a project it is not found.
        if (text.contains("/")) {
            return text;
        }
        String key = project == null ? null : jsm().getVpOriginKey(project, text);
        if (key == null) {
            throw new IllegalArgumentException("Request type not found: " + text);
        }
        return key;
    }

    private ApplicationUser user(Object value) {
        if (value instanceof ApplicationUser) {
            return (ApplicationUser) value;
        }
        String text = value.toString().trim();
        ApplicationUser user = userManager.getUserByName(text);
        // The user name is tried first, then the user key.
        user = user != null ? user : userManager.getUserByKey(text);
        if (user == null) {
            throw new IllegalArgumentException("User not found: " + text);
        }
        return user;
    }

    private Group group(Object value) {
        Group group = value instanceof Group ? (Group) value : groupManager.getGroup(value.toString().trim());
        if (group == null) {
            throw new IllegalArgumentException("Group not found: " + value);
        }
        return group;
    }

    /** An option by itself, id or value (ignoring case); created when missing if asked. */
    private Option option(FieldConfig config, Object value, Long parentOptionId, boolean createMissingValues) {
        if (value instanceof Option) {
            return (Option) value;
        }
        Options options = optionsManager.getOptions(config);
        String text = value.toString().trim();
        Option option = value instanceof Number ? options.getOptionById(((Number) value).longValue()) : options.getOptionForValue(text, parentOptionId);
        // Numeric text falls back to an option id. It is accepted only when that option's parent
        // matches parentOptionId (null at the top level), so a child's id never passes as a
        // parent, and the reverse.
        if (option == null && StringUtils.isNumeric(text)) {
            Option byId = options.getOptionById(Long.valueOf(text));
            option = byId != null && Objects.equals(parentOptionId, byId.getParentOption() == null ? null : byId.getParentOption().getOptionId()) ? byId : null;
        }
        if (option == null && createMissingValues) {
            // The new option is created under parentOptionId, with the trimmed text as its value.
            option = optionsManager.createOption(config, parentOptionId, null, text);
        }
        if (option == null) {
            throw new IllegalArgumentException("Option '" + text + "' not found for field " + config.getCustomField().getName());
        }
        return option;
    }

    /** A cascading value from a map, an option (a child brings its parent), a [parent, child] list or "parent - child". */
    private Map<String, Option> cascading(FieldConfig config, List<Object> items, boolean createMissingValues) {
        Map<String, Option> levels = new LinkedHashMap<>();
        Object first = items.get(0);
        // A map is taken as it is. Its values must be Options, and its keys are stringified with
        // null kept.
        if (first instanceof Map) {
            ((Map<?, ?>) first).forEach((level, option) -> levels.put(level == null ? null : level.toString(), (Option) option));
            return levels;
        }
        List<Object> parts = items;
        if (items.size() == 1 && first instanceof String) {
            // The text is split on " - " (whitespace around the hyphen is required) or a comma,
            // into at most 2 parts. "Hardware - Laptop" gives [Hardware, Laptop], while "Wi-Fi"
            // stays whole.
            parts = new ArrayList<>(Arrays.asList(((String) first).split("\\s+-\\s+|\\s*,\\s*", 2)));
        } else if (items.size() == 1 && first instanceof Option && ((Option) first).getParentOption() != null) {
            parts = List.of(((Option) first).getParentOption(), first);
        }
        Option parent = option(config, parts.get(0), null, createMissingValues);
        // A null key holds the parent and "1" holds the child; addValueToIssueInputParameters
        // reads this layout back.
        levels.put(null, parent);
        if (parts.size() > 1) {
            // The child is looked up under the parent's id. Parts after the second are ignored.
            levels.put("1", option(config, parts.get(1), parent.getOptionId(), createMissingValues));
        }
        return levels;
    }

    private Version version(Project project, Object value, boolean createMissingValues) {
        if (value instanceof Version) {
            return (Version) value;
        }
        String text = value.toString().trim();
        // The name is looked up in the project first, then numeric text as an id in any project. A
        // version is created only when there is a project.
        Version version = project == null ? null : versionManager.getVersion(project.getId(), text);
        if (version == null && StringUtils.isNumeric(text)) {
            version = versionManager.getVersion(Long.valueOf(text));
        }
        if (version == null && createMissingValues && project != null) {
            version = versionManager.createVersion(text, null, null, null, project.getId(), null, false);
        }
        if (version == null) {
            throw new IllegalArgumentException("Version '" + text + "' not found");
        }
        return version;
    }

    private ProjectComponent component(Project project, Object value, boolean createMissingValues) {
        if (value instanceof ProjectComponent) {
            return (ProjectComponent) value;
        }
        String text = value.toString().trim();
        // Same order as versions: name in the project, then numeric id, then creation when a
        // project is given.
        ProjectComponent component = project == null ? null : projectComponentManager.findByComponentName(project.getId(), text);
        if (component == null && StringUtils.isNumeric(text)) {
            component = projectComponentManager.getProjectComponent(Long.valueOf(text));
        }
        if (component == null && createMissingValues && project != null) {
            component = projectComponentManager.create(text, null, null, 0, project.getId());
        }
        if (component == null) {
            throw new IllegalArgumentException("Component '" + text + "' not found");
        }
        return component;
    }

    private static <T extends IssueConstant> T constant(Collection<T> constants, Object value, String what) {
        // An id match wins over a name match, so "3" picks the constant with id 3 before one named
        // "3". Names are compared ignoring case.
        String text = value instanceof IssueConstant ? ((IssueConstant) value).getId() : value.toString().trim();
        return constants.stream().filter(c -> c.getId().equals(text)).findFirst()
                .orElseGet(() -> constants.stream().filter(c -> c.getName().equalsIgnoreCase(text)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Invalid " + what + ": " + text)));
    }

    private Project project(Object value) {
        if (value instanceof Project) {
            return (Project) value;
        }
        String text = value.toString().trim();
        Project project = projectManager.getProjectByCurrentKey(text);
        // The current key is tried first, then numeric text as a project id.
        project = project != null || !StringUtils.isNumeric(text) ? project : projectManager.getProjectObj(Long.valueOf(text));
        if (project == null) {
            throw new IllegalArgumentException("Project not found: " + text);
        }
        return project;
    }

    static Timestamp date(Object value) {
        if (value instanceof Date) {
            // Numbers are epoch milliseconds. A LocalDate becomes midnight in the default time
            // zone.
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Timestamp(((Number) value).longValue());
        }
        if (value instanceof TemporalAccessor && value instanceof java.time.chrono.ChronoLocalDate) {
            return Timestamp.valueOf(((java.time.LocalDate) value).atStartOfDay());
        }
        String text = value.toString().trim();
        for (String format : DATE_FORMATS) {
            // A new parser per format, because SimpleDateFormat keeps state. English month and day
            // names, and non-lenient, so month 13 fails instead of rolling over.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.ENGLISH);
            parser.setLenient(false);
            java.text.ParsePosition position = new java.text.ParsePosition(0);
            Date date = parser.parse(text, position);
            // parse stops at the first character it cannot read, so the index check rejects text
            // with leftovers.
            if (date != null && position.getIndex() == text.length()) {
                return new Timestamp(date.getTime());
            }
        }
        throw new IllegalArgumentException("Invalid date: " + text);
    }

    /** Seconds, from a number of seconds or a Jira duration ("2d 4h 30m"; a day is 8 hours, a week 5 days). */
    static Long duration(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim().toLowerCase(Locale.ROOT);
        // Plain digits are seconds. "1.5" has no unit, is not numeric, and fails below.
        if (StringUtils.isNumeric(text)) {
            return Long.valueOf(text);
        }
        Matcher part = DURATION_PART.matcher(text);
        double seconds = 0;
        int matched = 0;
        while (part.find()) {
            double amount = Double.parseDouble(part.group(1));
            // For example, "2d 4h 30m" gives 2*28800 + 4*3600 + 30*60 = 73800 seconds, and "1w"
            // gives 144000.
            seconds += amount * Map.of("w", 5 * 8 * 3600, "d", 8 * 3600, "h", 3600, "m", 60, "s", 1).get(part.group(2));
            matched += part.group().length();
        }
        // Fails when nothing matched, or when the matched parts are shorter than the text without
        // whitespace. For "2d x", 2 characters matched against 3.
        if (matched == 0 || matched < text.replaceAll("\\s", "").length()) {
            throw new IllegalArgumentException("Invalid duration: " + value);
        }
        // Rounded to whole seconds, e.g. "0.5m" gives 30.
        return Math.round(seconds);
    }

    // ---- setting values on issues

    public void setFieldValue(MutableIssue issue, Field field, FieldValueHolder value, Object appendBase, IssueChangeHolder changeHolder,
                              boolean dontSplitOnCommas, boolean createMissingValues) {
        // Acts as the logged-in user and sends no notification for comments.
        setFieldValue(issue, field, value, appendBase, changeHolder, dontSplitOnCommas, createMissingValues,
                authenticationContext.getLoggedInUser(), false);
    }

    /**
     * Sets the field's value on the issue (not stored yet) and records the change item in the change holder.
     * appendBase (the field's current value) is kept and the new values added to it. Issue links, comments and
     * watchers are added at once, as Jira adds them.
     */
    public void setFieldValue(MutableIssue issue, Field field, FieldValueHolder value, Object appendBase, IssueChangeHolder changeHolder,
                              boolean dontSplitOnCommas, boolean createMissingValues, ApplicationUser user, boolean sendNotification) {
        Kind kind = kindOf(field);
        if (appendBase != null && kind.isMulti()) {
            // The current value is wrapped unsplit, so its texts are not broken on commas, and the
            // new values are appended; distinct removes repeats. Single-value kinds ignore
            // appendBase.
            value = createFieldValueHolder(field.getId(), appendBase, true).append(value);
        }
        // Option configs are resolved for this issue, and only when a custom field needs one.
        Target target = new Target(issue.getProjectObject(), cf -> cf.getRelevantConfig(issue));
        Object newValue = parse(field, value, target, dontSplitOnCommas, createMissingValues);
        switch (kind) {
            case ISSUELINKS:
                // Links, comments and watchers are only added, never removed. They skip the
                // comparison and record no change item, and null adds nothing.
                addLinks(issue, newValue == null ? List.of() : (List<?>) newValue, user);
                return;
            case COMMENTS:
                for (Object comment : newValue == null ? List.of() : (List<?>) newValue) {
                    commentManager.create(issue, user, comment instanceof Comment ? ((Comment) comment).getBody() : comment.toString(), sendNotification);
                }
                return;
            case WATCHERS:
                for (Object watcher : newValue == null ? List.of() : (List<?>) newValue) {
                    watcherManager.startWatching((ApplicationUser) watcher, issue);
                }
                return;
            default:
        }
        Object oldValue = rawValue(issue, field);
        // An unchanged value is neither set nor recorded in the history.
        if (sameValue(oldValue, newValue)) {
            return;
        }
        apply(issue, field, newValue);
        if (changeHolder != null) {
            boolean custom = field instanceof CustomField;
            // The history shows the mapped name when there is one, otherwise the field id.
            List<String> names = FieldNameMapper.getHistoryNames(field.getId(), customFieldManager);
            changeHolder.addChangeItem(new ChangeItemBean(custom ? ChangeItemBean.CUSTOM_FIELD : ChangeItemBean.STATIC_FIELD,
                    names.isEmpty() ? field.getId() : names.get(0), historyValue(oldValue, true), historyValue(oldValue, false),
                    historyValue(newValue, true), historyValue(newValue, false)));
        }
    }

    private static boolean sameValue(Object a, Object b) {
        // Collections are compared as lists in iteration order: a Set and a List with the same
        // elements in the same order are equal, while a different order counts as a change.
        if (a instanceof Collection && b instanceof Collection) {
            return new ArrayList<>((Collection<?>) a).equals(new ArrayList<>((Collection<?>) b));
        }
        return Objects.equals(a, b);
    }

    @SuppressWarnings("unchecked")
    private void apply(MutableIssue issue, Field field, Object value) {
        if (field instanceof CustomField) {
            issue.setCustomFieldValue((CustomField) field, value);
            return;
        }
        switch (field.getId()) {
            case IssueFieldConstants.SUMMARY:
                issue.setSummary((String) value);
                break;
            case IssueFieldConstants.DESCRIPTION:
                issue.setDescription((String) value);
                break;
            case IssueFieldConstants.ENVIRONMENT:
                issue.setEnvironment((String) value);
                break;
            case IssueFieldConstants.ASSIGNEE:
                issue.setAssignee((ApplicationUser) value);
                break;
            case IssueFieldConstants.REPORTER:
                issue.setReporter((ApplicationUser) value);
                break;
            case IssueFieldConstants.PRIORITY:
                issue.setPriority((com.atlassian.jira.issue.priority.Priority) value);
                break;
            case IssueFieldConstants.STATUS:
                issue.setStatus((com.atlassian.jira.issue.status.Status) value);
                break;
            case IssueFieldConstants.RESOLUTION:
                issue.setResolution((com.atlassian.jira.issue.resolution.Resolution) value);
                break;
            case IssueFieldConstants.ISSUE_TYPE:
                issue.setIssueType((com.atlassian.jira.issue.issuetype.IssueType) value);
                break;
            case IssueFieldConstants.SECURITY:
                issue.setSecurityLevelId((Long) value);
                break;
            case IssueFieldConstants.LABELS:
                issue.setLabels((Set<Label>) value);
                break;
            case IssueFieldConstants.COMPONENTS:
                issue.setComponent((Collection<ProjectComponent>) value);
                break;
            case IssueFieldConstants.FIX_FOR_VERSIONS:
                issue.setFixVersions((Collection<Version>) value);
                break;
            case IssueFieldConstants.AFFECTED_VERSIONS:
                issue.setAffectedVersions((Collection<Version>) value);
                break;
            case IssueFieldConstants.DUE_DATE:
                issue.setDueDate((Timestamp) value);
                break;
            case IssueFieldConstants.TIME_ORIGINAL_ESTIMATE:
                issue.setOriginalEstimate((Long) value);
                break;
            case IssueFieldConstants.TIME_ESTIMATE:
                issue.setEstimate((Long) value);
                break;
            case IssueFieldConstants.TIME_SPENT:
                issue.setTimeSpent((Long) value);
                break;
            default:
                throw new IllegalArgumentException("Field '" + field.getName() + "' cannot be set");
        }
    }

    /** Links from "&lt;link text&gt; &lt;issue key&gt;" items (e.g. "blocks DEMO-2") or issue links (their type and direction). */
    private void addLinks(Issue issue, List<?> items, ApplicationUser user) {
        for (Object item : items) {
            IssueLinkType type;
            boolean outward;
            Issue other;
            if (item instanceof IssueLinkWithDirection) {
                IssueLinkWithDirection link = (IssueLinkWithDirection) item;
                type = link.getIssueLinkType();
                outward = link.getDirection() == com.atlassian.jira.issue.link.Direction.OUT;
                other = outward ? link.getDestinationObject() : link.getSourceObject();
            } else {
                String text = item.toString().trim();
                // The key is the text after the last space, and everything before it is the link
                // text: "blocks DEMO-2" gives "blocks" and "DEMO-2". Text with no space is read
                // whole as a key, with an empty link text.
                int space = text.lastIndexOf(' ');
                String linkText = space < 0 ? "" : text.substring(0, space).trim();
                other = issueManager.getIssueByCurrentKey(text.substring(space + 1));
                // Outward descriptions are searched first. Outward is true only when the type was
                // found that way; otherwise the issue is the link's destination.
                type = issueLinkTypeManager.getIssueLinkTypesByOutwardDescription(linkText).stream().findFirst().orElse(null);
                outward = type != null;
                if (type == null) {
                    type = issueLinkTypeManager.getIssueLinkTypesByInwardDescription(linkText).stream().findFirst().orElse(null);
                }
                if (type == null || other == null) {
                    throw new IllegalArgumentException("Invalid issue link: '" + text + "' (expected a link text and an issue key)");
                }
            }
            try {
                // Outward links go from this issue to the other; inward links go the other way.
                issueLinkManager.createIssueLink(outward ? issue.getId() : other.getId(), outward ? other.getId() : issue.getId(),
                        type.getId(), null, user);
            } catch (CreateException e) {
                // Wrapped in an unchecked exception, so the failure stops the remaining links.
                throw new IllegalStateException(e);
            }
        }
    }

    /** A value as Jira's change history shows it: ids (asIds) or texts, several joined with ", ". */
    private String historyValue(Object value, boolean asIds) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            // A cascading value's levels, parent first.
            value = ((Map<?, ?>) value).values();
        }
        if (value instanceof Collection) {
            List<String> parts = ((Collection<?>) value).stream().map(v -> historyValue(v, asIds)).filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // Sets of ids are joined with a space, and everything else with ", ". An item without
            // an id string is dropped, and nothing left gives null.
            return parts.isEmpty() ? null : String.join(value instanceof Set && asIds ? " " : ", ", parts);
        }
        if (value instanceof ApplicationUser) {
            return asIds ? ((ApplicationUser) value).getKey() : ((ApplicationUser) value).getDisplayName();
        }
        if (value instanceof IssueConstant) {
            return asIds ? ((IssueConstant) value).getId() : ((IssueConstant) value).getName();
        }
        if (value instanceof Option) {
            return asIds ? String.valueOf(((Option) value).getOptionId()) : ((Option) value).getValue();
        }
        if (value instanceof Version) {
            return asIds ? String.valueOf(((Version) value).getId()) : ((Version) value).getName();
        }
        if (value instanceof ProjectComponent) {
            return asIds ? String.valueOf(((ProjectComponent) value).getId()) : ((ProjectComponent) value).getName();
        }
        if (value instanceof Project) {
            return asIds ? String.valueOf(((Project) value).getId()) : ((Project) value).getName();
        }
        if (value instanceof Date) {
            // Ids use Timestamp's text form; display text uses INPUT_DATETIME.
            return asIds ? new Timestamp(((Date) value).getTime()).toString() : new SimpleDateFormat(INPUT_DATETIME, Locale.ENGLISH).format(value);
        }
        if (value instanceof Label || value instanceof Group) {
            // Labels and groups have no id here, only their text.
            return asIds ? null : String.valueOf(convertToScalar(value, null));
        }
        // Numbers serve as their own id; other values have no id.
        return asIds ? (value instanceof Number ? value.toString() : null) : FieldValueHolder.toCFString(value);
    }

    // ---- issue input parameters

    public void addValueToIssueInputParameters(IssueInputParameters params, String fieldId, FieldValueHolder value, Issue issue) {
        addValueToIssueInputParameters(params, fieldId, value, issue, false);
    }

    /** Writes the value into the parameters of a create or transition, in the text form the field reads there. */
    @SuppressWarnings("unchecked")
    public void addValueToIssueInputParameters(IssueInputParameters params, String fieldId, FieldValueHolder value,
                                               IssueContext issueContext, boolean createMissingValues) {
        Field field = fieldManager.getField(fieldId);
        if (field == null) {
            throw new IllegalArgumentException("Unknown field: " + fieldId);
        }
        Kind kind = kindOf(field);
        Project project = issueContext == null ? null : issueContext.getProjectObject();
        Target target = new Target(project, cf -> cf.getRelevantConfig(issueContext));
        Object parsed = parse(field, value, target, false, createMissingValues);
        if (parsed == null) {
            // An empty array clears the field in the parameters.
            params.addCustomFieldValue(fieldId, new String[0]);
            return;
        }
        if (kind == Kind.COMMENTS) {
            // Several comments become one comment, one per line.
            params.setComment(String.join("\n", ((List<Object>) parsed).stream().map(Object::toString).collect(Collectors.toList())));
            return;
        }
        if (kind == Kind.CASCADING) {
            Map<String, Option> levels = (Map<String, Option>) parsed;
            // The parent goes under the field id and the child under fieldId + ":1".
            params.addCustomFieldValue(fieldId, String.valueOf(levels.get(null).getOptionId()));
            if (levels.get("1") != null) {
                params.addCustomFieldValue(fieldId + ":1", String.valueOf(levels.get("1").getOptionId()));
            }
            return;
        }
        List<String> texts = new ArrayList<>();
        for (Object one : parsed instanceof Collection ? (Collection<?>) parsed : Collections.singletonList(parsed)) {
            texts.add(inputText(one, kind));
        }
        if (kind == Kind.LABELS) {
            // Labels are passed as one space-separated text.
            texts = List.of(String.join(" ", texts));
        }
        params.addCustomFieldValue(fieldId, texts.toArray(new String[0]));
    }

    private String inputText(Object value, Kind kind) {
        if (value instanceof ApplicationUser) {
            return ((ApplicationUser) value).getName();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(kind == Kind.DATETIME ? INPUT_DATETIME : INPUT_DATE, Locale.ENGLISH).format(value);
        }
        if (value instanceof Double) {
            return FieldValueHolder.toCFString(value);
        }
        if (kind == Kind.DURATION && value instanceof Long) {
            // Whole minutes, with the remainder dropped: 5430 seconds gives "90m".
            return ((Long) value) / 60 + "m";
        }
        String id = historyValue(value, true);
        // Entities go by id, labels by their text, and anything without an id by its scalar form.
        return id != null && !(value instanceof Label) ? id : String.valueOf(convertToScalar(value, null));
    }
}
