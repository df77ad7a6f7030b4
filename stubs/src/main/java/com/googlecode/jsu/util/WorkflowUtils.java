// Stand-in for JSU's WorkflowUtils (the plug-in's host), written for this project from its callers.
package com.googlecode.jsu.util;

import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.project.version.VersionManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import jira.standin.StandinIssue;

/** Finds fields by id or name, reads their values from issues and lists or adds the values a field offers. */
public class WorkflowUtils {
    private final FieldManager fieldManager;
    private final CustomFieldManager customFieldManager;
    private final OptionsManager optionsManager;
    private final ConstantsManager constantsManager;
    private final VersionManager versionManager;
    private final ProjectComponentManager projectComponentManager;
    private final FieldCollectionsUtils fieldCollectionsUtils;

    public WorkflowUtils(FieldManager fieldManager, CustomFieldManager customFieldManager, OptionsManager optionsManager,
                         ConstantsManager constantsManager, VersionManager versionManager, ProjectComponentManager projectComponentManager,
                         FieldCollectionsUtils fieldCollectionsUtils) {
        this.fieldManager = fieldManager;
        this.customFieldManager = customFieldManager;
        this.optionsManager = optionsManager;
        this.constantsManager = constantsManager;
        this.versionManager = versionManager;
        this.projectComponentManager = projectComponentManager;
        this.fieldCollectionsUtils = fieldCollectionsUtils;
    }

    public FieldCollectionsUtils getFieldCollectionsUtils() {
        return fieldCollectionsUtils;
    }

    /** A field by id ("summary", "customfield_10000"), or by name (ignoring case). */
    public Field getFieldFromKey(String key) {
        if (key == null) {
            return null;
        }
        Field field = fieldManager.getField(key.trim());
        if (field == null) {
            field = customFieldManager.getCustomFieldObjectByName(key.trim());
        }
        if (field == null) {
            field = fieldCollectionsUtils.getAllFields().stream().filter(f -> f.getName().equalsIgnoreCase(key.trim())).findFirst().orElse(null);
        }
        return field;
    }

    /** The field named by the module argument. */
    public Field getFieldFromDescriptor(AbstractDescriptor descriptor, String argumentName) {
        Map<?, ?> args = descriptor instanceof FunctionDescriptor ? ((FunctionDescriptor) descriptor).getArgs()
                : descriptor instanceof ConditionDescriptor ? ((ConditionDescriptor) descriptor).getArgs()
                : descriptor instanceof ValidatorDescriptor ? ((ValidatorDescriptor) descriptor).getArgs() : Map.of();
        Object key = args.get(argumentName);
        return key == null ? null : getFieldFromKey(key.toString());
    }

    /**
     * The field's value on the issue, with the changes not stored yet (a transition screen's, which the field required
     * validator reads with the flag set: the stand-in gives the same value either way).
     */
    public Object getFieldValueFromIssue(Issue issue, Field field, boolean flag) {
        if (field instanceof CustomField) {
            return issue.getCustomFieldValue((CustomField) field);
        }
        switch (field.getId()) {
            case IssueFieldConstants.ISSUE_KEY:
                return issue.getKey();
            case IssueFieldConstants.PROJECT:
                return issue.getProjectObject();
            case IssueFieldConstants.SUBTASKS:
                return issue.getSubTaskObjects();
            default:
                // Other system fields come only from a StandinIssue's stored values and are null
                // for any other Issue, unlike JSU, which reads them from the issue itself.
                return issue instanceof StandinIssue ? ((StandinIssue) issue).storedValue(field.getId()) : null;
        }
    }

    /** Whether values can be added to the field (option fields). */
    public boolean canAddAvailableOption(String fieldId) {
        Field field = fieldManager.getField(fieldId);
        return field instanceof CustomField && (((CustomField) field).getCustomFieldType() instanceof SelectCFType
                || ((CustomField) field).getCustomFieldType() instanceof MultiSelectCFType
                || ((CustomField) field).getCustomFieldType() instanceof CascadingSelectCFType);
    }

    /** The values the field offers on the issue: options, versions, components, priorities ... */
    @SuppressWarnings("unchecked")
    public <T> Collection<T> getAvailableOptions(Issue issue, String fieldName) {
        Field field = getFieldFromKey(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Field not found: " + fieldName);
        }
        if (field instanceof CustomField) {
            Options options = optionsManager.getOptions(((CustomField) field).getRelevantConfig(issue));
            return options == null ? new ArrayList<>() : new ArrayList<>((Collection<T>) options);
        }
        switch (field.getId()) {
            case IssueFieldConstants.PRIORITY:
                return (Collection<T>) constantsManager.getPriorities();
            case IssueFieldConstants.RESOLUTION:
                return (Collection<T>) constantsManager.getResolutions();
            case IssueFieldConstants.ISSUE_TYPE:
                return (Collection<T>) issue.getProjectObject().getIssueTypes();
            case IssueFieldConstants.FIX_FOR_VERSIONS:
            case IssueFieldConstants.AFFECTED_VERSIONS:
                return (Collection<T>) versionManager.getVersions(issue.getProjectId());
            case IssueFieldConstants.COMPONENTS:
                return (Collection<T>) projectComponentManager.findAllForProject(issue.getProjectId());
            default:
                throw new IllegalArgumentException("Field " + field.getName() + " has no list of values");
        }
    }

    /** Adds an option to the field's options on the issue; false when it was there already. */
    public boolean addAvailableOption(Issue issue, String fieldName, String value) throws CreateException {
        Field field = getFieldFromKey(fieldName);
        if (field == null || !canAddAvailableOption(field.getId())) {
            throw new CreateException("Cannot add options to field " + fieldName);
        }
        Options options = optionsManager.getOptions(((CustomField) field).getRelevantConfig(issue));
        if (options.getOptionForValue(value, null) != null) {
            return false;
        }
        optionsManager.createOption(((CustomField) field).getRelevantConfig(issue), null, null, value);
        return true;
    }
}
