// Stand-in for JSU's FieldCollectionsUtils (the plug-in's host), written for this project from its callers.
package com.googlecode.jsu.util;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** The lists of fields the module editors offer, read from the field manager. */
public class FieldCollectionsUtils {
    /** Fields no user sets on a screen. */
    private static final Set<String> READ_ONLY = Set.of(IssueFieldConstants.ISSUE_KEY, IssueFieldConstants.PROJECT,
            IssueFieldConstants.CREATOR, IssueFieldConstants.CREATED, IssueFieldConstants.UPDATED, IssueFieldConstants.RESOLUTION_DATE,
            IssueFieldConstants.VOTES, IssueFieldConstants.SUBTASKS, IssueFieldConstants.TIMETRACKING);
    /** Fields a create or transition can't be given through IssueInputParameters. */
    private static final Set<String> NON_INPUT = Set.of(IssueFieldConstants.ISSUE_LINKS, IssueFieldConstants.ATTACHMENT,
            IssueFieldConstants.WATCHES, IssueFieldConstants.VOTES, IssueFieldConstants.COMMENT, IssueFieldConstants.SUBTASKS,
            IssueFieldConstants.STATUS);

    private final FieldManager fieldManager;
    private final CustomFieldManager customFieldManager;
    private final FieldLayoutManager fieldLayoutManager;

    public FieldCollectionsUtils(FieldManager fieldManager, CustomFieldManager customFieldManager, FieldLayoutManager fieldLayoutManager) {
        this.fieldManager = fieldManager;
        this.customFieldManager = customFieldManager;
        this.fieldLayoutManager = fieldLayoutManager;
    }

    /** The field's item in the issue's field layout. */
    public FieldLayoutItem getFieldLayoutItem(Issue issue, Field field) {
        return fieldLayoutManager.getFieldLayout(issue.getProjectObject(), issue.getIssueTypeId()).getFieldLayoutItem(field.getId());
    }

    /** Every field, by name. */
    public List<Field> getAllFields() {
        return fieldManager.getAllAvailableNavigableFields().stream().sorted(Comparator.comparing(Field::getName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    public List<Field> getCopyFromFields() {
        return getAllFields();
    }

    public List<Field> getCopyToFields() {
        return getAllFields().stream().filter(f -> !READ_ONLY.contains(f.getId())).collect(Collectors.toList());
    }

    public List<Field> getSettableFields() {
        return getCopyToFields();
    }

    public List<Field> getTransitionScreenFields() {
        return getCopyToFields().stream().filter(f -> !NON_INPUT.contains(f.getId()) || IssueFieldConstants.COMMENT.equals(f.getId()))
                .collect(Collectors.toList());
    }

    public List<String> getNonIssueInputParamFields() {
        return new ArrayList<>(NON_INPUT);
    }

    /** Single-user fields: assignee, reporter, creator and user pickers. */
    public List<Field> getAllSingleUserFields() {
        return getAllFields().stream().filter(f -> f.getId().equals(IssueFieldConstants.ASSIGNEE) || f.getId().equals(IssueFieldConstants.REPORTER)
                || f.getId().equals(IssueFieldConstants.CREATOR) || f instanceof CustomField
                && ((CustomField) f).getCustomFieldType().getKey().endsWith(":userpicker")).collect(Collectors.toList());
    }

    /** System fields apply to every issue; a custom field to the issues of its contexts. */
    public boolean isIssueHasField(Issue issue, Field field) {
        return !(field instanceof CustomField) || customFieldManager.getCustomFieldObjects(issue).contains(field);
    }
}
