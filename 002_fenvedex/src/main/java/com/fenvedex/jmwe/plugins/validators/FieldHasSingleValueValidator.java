/*
 * Validator that fails the transition when the configured field holds more than one value on the
 * issue. Only collection-valued fields are checked, and only on issues that have the field. With
 * sub-task exclusion on, values also found on any sub-task that has the field are removed first,
 * and the check applies to what remains. Two different message pairs distinguish the two modes.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.annotation.Argument;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jsd.adapter.JSDAdapterService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Field has single value field validator class.
 */
public class FieldHasSingleValueValidator extends GenericValidator
{

    private final I18nResolver i18nResolver;

    /**
     * Field key taken from the validator's descriptor arguments.
     */
    @Argument("fieldKey")
    private String fieldKey;
    /**
     * Only the exact string "yes" enables sub-task exclusion; null or any other value means the
     * plain check.
     */
    @Argument("jira.excludingSubtasks")
    private String excludingSubtasks;

    public FieldHasSingleValueValidator(
            WorkflowUtils workflowUtils,
            FieldCollectionsUtils fieldCollectionsUtils,
            PluginLicenseManager licenseManager,
            I18nResolver i18nResolver,
            ScriptManager scriptManager,
            JSDAdapterService jsdAdapterService,
            LogManagerFactory logManagerFactory,
            ExecutionLogsService executionLogsService
    ) {
        super(
                workflowUtils, fieldCollectionsUtils, licenseManager, scriptManager,
                jsdAdapterService, logManagerFactory, executionLogsService
        );
        this.i18nResolver = i18nResolver;
    }

    /**
     * Fails validation through {@link #setExceptionMessage} when the configured field holds
     * more than one value, optionally ignoring values also present on sub-tasks.
     */
    @Override
    protected void doValidate(Map transientVars, Map args, PropertySet ps)
            throws InvalidInputException, WorkflowException {
        final Field field = workflowUtils.getFieldFromKey(fieldKey);
        final Issue issue = getIssue();
        // Non-collection values, including null, never reach a check, so the validator passes for
        // them.
        Object value = workflowUtils.getFieldValueFromIssue(issue, field, false);
        if (value instanceof Collection) {
            // Both conditions must hold: the issue has the field, and the collection has at least
            // two elements.
            if (fieldCollectionsUtils.isIssueHasField(issue, field) && (((Collection) value).size() > 1)) {
                if (excludingSubtasks != null && excludingSubtasks.equals("yes")) {
                    // Working on a separate set leaves the issue's own value untouched, and
                    // duplicate values collapse into one entry.
                    final Set values = new HashSet<>((Collection) value);
                    // Sub-tasks without the field, or whose value is not a collection, remove
                    // nothing.
                    for (Object subtask : issue.getSubTaskObjects()) {
                        if (fieldCollectionsUtils.isIssueHasField((Issue) subtask, field)) {
                            Object subtaskValue = workflowUtils.getFieldValueFromIssue((Issue) subtask, field, false);
                            if (subtaskValue instanceof Collection) {
                                // The element type is inferred from the first remaining value.
                                // Labels are matched by their text rather than by object equality.
                                // Once the set is empty, removeAll is used, which removes nothing
                                // further.
                                Optional first = values.stream().findFirst();
                                if (first.isPresent() && first.get() instanceof Label) {
                                    ((Collection<Label>) subtaskValue).forEach(label -> values.removeIf(x -> ((Label)x).getLabel().equals(label.getLabel())));
                                } else {
                                    values.removeAll((Collection) subtaskValue);
                                }
                            }
                        }
                    }
                    // For example, parent values {a, b, c} with a sub-task holding {b} leave {a,
                    // c} and fail. A sub-task holding {b, c} leaves {a} and passes.
                    if (values.size() > 1) {
                        setExceptionMessage(
                                field,
                                i18nResolver.getText(
                                        "com.fenvedex.jmwe.field.has.single.value.validator.msg.subtasks",
                                        field.getName()
                                ),
                                i18nResolver.getText(
                                        "com.fenvedex.jmwe.field.has.single.value.validator.longmsg.subtasks",
                                        field.getName()
                                ),
                                transientVars,
                                false
                        );
                    }
                } else {
                    // Without exclusion, any collection with two or more values fails.
                    setExceptionMessage(
                            field,
                            i18nResolver.getText("com.fenvedex.jmwe.field.has.single.value.validator.msg", field.getName()),
                            i18nResolver.getText("com.fenvedex.jmwe.field.has.single.value.validator.longmsg", field.getName()),
                            transientVars,
                            false
                    );
                }
            }
        }
    }
}
