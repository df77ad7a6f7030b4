// Stand-in for Jira's fields: the system fields, custom fields with their types and options (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.IssueLinksSystemField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.TimeTrackingSystemField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.module.propertyset.PropertySet;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/** The system fields Jira has, and custom fields (each of one type, with one configuration and its options). */
public class Fields implements FieldManager, CustomFieldManager, OptionsManager {
    public static final String TYPE_PREFIX = "com.atlassian.jira.plugin.system.customfieldtypes:";

    private final AtomicLong optionIds = new AtomicLong(10000);
    private final Map<String, Field> systemFields = new LinkedHashMap<>();
    private final Map<String, CustomFieldImpl> customFields = new LinkedHashMap<>();

    public Fields() {
        String[][] system = {
                {IssueFieldConstants.PROJECT, "Project"}, {IssueFieldConstants.ISSUE_TYPE, "Issue Type"},
                {IssueFieldConstants.ISSUE_KEY, "Key"}, {IssueFieldConstants.SUMMARY, "Summary"},
                {IssueFieldConstants.DESCRIPTION, "Description"}, {IssueFieldConstants.ENVIRONMENT, "Environment"},
                {IssueFieldConstants.ASSIGNEE, "Assignee"}, {IssueFieldConstants.REPORTER, "Reporter"},
                {IssueFieldConstants.CREATOR, "Creator"}, {IssueFieldConstants.CREATED, "Created"},
                {IssueFieldConstants.UPDATED, "Updated"}, {IssueFieldConstants.DUE_DATE, "Due Date"},
                {IssueFieldConstants.RESOLUTION_DATE, "Resolved"}, {IssueFieldConstants.STATUS, "Status"},
                {IssueFieldConstants.PRIORITY, "Priority"}, {IssueFieldConstants.RESOLUTION, "Resolution"},
                {IssueFieldConstants.LABELS, "Labels"}, {IssueFieldConstants.COMPONENTS, "Component/s"},
                {IssueFieldConstants.FIX_FOR_VERSIONS, "Fix Version/s"}, {IssueFieldConstants.AFFECTED_VERSIONS, "Affects Version/s"},
                {IssueFieldConstants.TIME_ORIGINAL_ESTIMATE, "Original Estimate"},
                {IssueFieldConstants.TIME_ESTIMATE, "Remaining Estimate"}, {IssueFieldConstants.TIME_SPENT, "Time Spent"},
                {IssueFieldConstants.SECURITY, "Security Level"}, {IssueFieldConstants.SUBTASKS, "Sub-Tasks"},
                {IssueFieldConstants.ATTACHMENT, "Attachment"}, {IssueFieldConstants.COMMENT, "Comment"},
                {IssueFieldConstants.VOTES, "Votes"}, {IssueFieldConstants.WATCHES, "Watchers"},
        };
        for (String[] field : system) {
            systemFields.put(field[0], new SystemField(field[0], field[1]));
        }
        systemFields.put(IssueFieldConstants.ISSUE_LINKS, new LinksField());
        systemFields.put(IssueFieldConstants.TIMETRACKING, new TimeTrackingField());
    }

    static class SystemField implements OrderableField {
        private final String id;
        private final String name;

        SystemField(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    static class LinksField extends SystemField implements IssueLinksSystemField {
        LinksField() {
            super(IssueFieldConstants.ISSUE_LINKS, "Linked Issues");
        }
    }

    static class TimeTrackingField extends SystemField implements TimeTrackingSystemField {
        TimeTrackingField() {
            super(IssueFieldConstants.TIMETRACKING, "Time Tracking");
        }
    }

    class CustomFieldImpl implements CustomField {
        private final long id;
        private final String name;
        private final CustomFieldType<?, ?> type;
        private final PropertySet propertySet = Users.memoryPropertySet();
        final OptionsImpl options = new OptionsImpl();
        private final FieldConfig config = new FieldConfig() {
            public CustomField getCustomField() {
                return CustomFieldImpl.this;
            }

            public String getFieldId() {
                return CustomFieldImpl.this.getId();
            }
        };

        CustomFieldImpl(long id, String name, CustomFieldType<?, ?> type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }

        public String getId() {
            return "customfield_" + id;
        }

        public String getName() {
            return name;
        }

        public String getUntranslatedName() {
            return name;
        }

        public String getDescription() {
            // Always null in this stub, whatever the field, whereas Jira gives the description set
            // for the field, if it has one.
            return null;
        }

        public CustomFieldType getCustomFieldType() {
            return type;
        }

        /** One configuration (context) for every issue. */
        public FieldConfig getRelevantConfig(IssueContext issueContext) {
            return config;
        }

        public Object getValue(Issue issue) {
            return issue.getCustomFieldValue(this);
        }

        public PropertySet getPropertySet() {
            return propertySet;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CustomField && getId().equals(((CustomField) o).getId());
        }

        @Override
        public int hashCode() {
            return getId().hashCode();
        }

        @Override
        public String toString() {
            return name + " (" + getId() + ")";
        }
    }

    class OptionImpl implements Option {
        private final Long id;
        private final String value;
        private final OptionImpl parent;
        final List<Option> children = new ArrayList<>();

        OptionImpl(Long id, String value, OptionImpl parent) {
            this.id = id;
            this.value = value;
            this.parent = parent;
        }

        public Long getOptionId() {
            return id;
        }

        public String getValue() {
            return value;
        }

        public Option getParentOption() {
            return parent;
        }

        public List<Option> getChildOptions() {
            return children;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Option && id.equals(((Option) o).getOptionId());
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /** The root options of a field, each with its child options (cascading selects). */
    class OptionsImpl extends ArrayList<Option> implements Options {
        private List<Option> all() {
            List<Option> all = new ArrayList<>();
            for (Option root : this) {
                all.add(root);
                all.addAll(root.getChildOptions());
            }
            return all;
        }

        public Option getOptionById(Long optionId) {
            return all().stream().filter(o -> o.getOptionId().equals(optionId)).findFirst().orElse(null);
        }

        public Option getOptionForValue(String value, Long parentOptionId) {
            List<Option> level = parentOptionId == null ? this
                    : getOptionById(parentOptionId) == null ? List.of() : getOptionById(parentOptionId).getChildOptions();
            return level.stream().filter(o -> o.getValue().equalsIgnoreCase(value)).findFirst().orElse(null);
        }
    }

    /**
     * The type object of a type key: the class Jira gives that type, so callers can tell option, group and version
     * fields, and each type's value classes (transport and single value) as its generic type arguments.
     */
    static CustomFieldType<?, ?> typeOf(String key) {
        String name = key.substring(key.indexOf(':') + 1);
        switch (name) {
            case "select":
            case "radiobuttons":
                return new SelectCFType(key, name);
            case "multiselect":
            case "multicheckboxes":
                return new MultiSelectCFType(key, name);
            case "cascadingselect":
                return new CascadingSelectCFType(key, name);
            case "grouppicker":
            case "multigrouppicker":
                return new MultiGroupCFType(key, name);
            case "version":
            case "multiversion":
                return new VersionCFType(key, name);
            case "userpicker":
                return new AbstractCustomFieldType<ApplicationUser, ApplicationUser>(key, name) { };
            case "multiuserpicker":
                return new AbstractCustomFieldType<Collection<ApplicationUser>, ApplicationUser>(key, name) { };
            case "datepicker":
            case "datetime":
                return new AbstractCustomFieldType<Timestamp, Timestamp>(key, name) { };
            case "float":
                return new AbstractCustomFieldType<Double, Double>(key, name) { };
            case "labels":
                return new AbstractCustomFieldType<Set<Label>, Label>(key, name) { };
            case "project":
                return new AbstractCustomFieldType<Project, Project>(key, name) { };
            default:
                return new AbstractCustomFieldType<String, String>(key, name) { };
        }
    }

    // ---- set-up

    /** A custom field of a type ("select", or a full key "plugin:type") with its options ("Parent" or "Parent/Child"). */
    public synchronized CustomField addCustomField(String name, String type, List<String> options) {
        CustomFieldImpl field = new CustomFieldImpl(10000 + customFields.size(), name, typeOf(type.contains(":") ? type : TYPE_PREFIX + type));
        customFields.put(field.getId(), field);
        for (String option : options == null ? List.<String>of() : options) {
            String[] parts = option.split("/", 2);
            Option parent = field.options.getOptionForValue(parts[0], null);
            if (parent == null) {
                parent = createOption(field.config, null, null, parts[0]);
            }
            if (parts.length > 1) {
                createOption(field.config, parent.getOptionId(), null, parts[1]);
            }
        }
        return field;
    }

    // ---- FieldManager

    @Override
    public synchronized Field getField(String id) {
        if (id == null) {
            return null;
        }
        Field field = systemFields.get(id);
        return field != null ? field : customFields.get(id);
    }

    @Override
    public synchronized OrderableField getOrderableField(String id) {
        Field field = getField(id);
        return field instanceof OrderableField ? (OrderableField) field : null;
    }

    @Override
    public boolean isCustomField(Field field) {
        return field instanceof CustomField;
    }

    public boolean isCustomFieldId(String id) {
        return id != null && id.startsWith("customfield_");
    }

    public synchronized Set<OrderableField> getOrderableFields() {
        Set<OrderableField> all = new LinkedHashSet<>();
        systemFields.values().stream().filter(f -> f instanceof OrderableField).forEach(f -> all.add((OrderableField) f));
        all.addAll(customFields.values());
        return all;
    }

    @Override
    public synchronized Set<Field> getAllAvailableNavigableFields() {
        Set<Field> all = new LinkedHashSet<>(systemFields.values());
        all.addAll(customFields.values());
        return all;
    }

    // ---- CustomFieldManager

    @Override
    public synchronized CustomField getCustomFieldObject(String id) {
        return id == null ? null : customFields.get(id);
    }

    public CustomField getCustomFieldObject(Long id) {
        return id == null ? null : getCustomFieldObject("customfield_" + id);
    }

    @Override
    public synchronized CustomField getCustomFieldObjectByName(String name) {
        return customFields.values().stream().filter(f -> f.getName().equals(name)).findFirst().orElse(null);
    }

    public synchronized List<CustomField> getCustomFieldObjects() {
        return new ArrayList<>(customFields.values());
    }

    /** Every custom field applies to every issue (one global context each). */
    @Override
    public List<CustomField> getCustomFieldObjects(Issue issue) {
        return getCustomFieldObjects();
    }

    @Override
    public boolean isCustomField(String id) {
        return isCustomFieldId(id);
    }

    // ---- OptionsManager

    @Override
    public synchronized Options getOptions(FieldConfig fieldConfig) {
        CustomFieldImpl field = customFields.get(fieldConfig.getFieldId());
        return field == null ? null : field.options;
    }

    @Override
    public synchronized Option createOption(FieldConfig fieldConfig, Long parentOptionId, Long sequence, String value) {
        CustomFieldImpl field = customFields.get(fieldConfig.getFieldId());
        OptionImpl parent = (OptionImpl) (parentOptionId == null ? null : field.options.getOptionById(parentOptionId));
        List<Option> level = parent == null ? field.options : parent.children;
        // The sequence argument is ignored here: a new option always goes last among its siblings,
        // whereas Jira orders options by the sequence they are given.
        OptionImpl option = new OptionImpl(optionIds.incrementAndGet(), value, parent);
        level.add(option);
        return option;
    }
}
