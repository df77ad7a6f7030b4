/*
 * Validator that fails the transition unless the configured field was modified during it, judged
 * from the issue's map of modified fields. The remaining and original estimates are compared
 * inside the single "timetracking" entry. Issue links and attachments have their own checks. All
 * other fields use a generic old/new comparison. No check is made when the issue is not a
 * MutableIssue.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.IssueLinksSystemField;
import com.atlassian.jira.issue.fields.TimeTrackingSystemField;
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
import java.util.Map;
import java.util.Objects;

/**
 * Validator class.
 */
public class FieldChangedValidator extends GenericValidator
{
    /**
     * Field key taken from the validator's descriptor arguments.
     */
    @Argument("fieldKey")
    private String fieldKey;
    private final I18nResolver i18nResolver;

    public FieldChangedValidator(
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
     * Fails validation through {@link #setExceptionMessage} unless the configured field
     * was modified on the issue during the transition.
     */
    @Override
    protected void doValidate(Map transientVars, Map args, PropertySet ps)
            throws InvalidInputException, WorkflowException {
        // The field is resolved before the key is remapped below, so messages use the configured
        // field's name.
        final Field field = workflowUtils.getFieldFromKey(fieldKey);

        final Issue issue = getIssue();
        MutableIssue mutableIssue = null;
        // Only a MutableIssue exposes modified fields; for any other issue the method ends without
        // setting a message.
        if (issue instanceof MutableIssue){
            mutableIssue = (MutableIssue) issue;
        }

        if (mutableIssue != null) {
            // Time spent is tracked under the "worklog" entry, so the generic lookup below uses
            // that key; the instance field itself is reassigned.
            if (fieldKey.equals("timespent")) {
                fieldKey = "worklog";
            }
            if (fieldKey.equals("timeestimate") || fieldKey.equals("timeoriginalestimate")) {
                // Both estimate keys share the one "timetracking" modified entry; if it is absent,
                // neither estimate changed.
                ModifiedValue mv = mutableIssue.getModifiedFields().get("timetracking");
                if (mv == null) {
                    setExceptionMessage(
                            field,
                            i18nResolver.getText("com.fenvedex.jmwe.field.changed.validator.message", field.getName()),
                            i18nResolver.getText("com.fenvedex.jmwe.field.changed.validator.long.message", field.getName()),
                            transientVars,
                            false
                    );
                } else {
                    TimeTrackingSystemField.TimeTrackingValue oldVal = (TimeTrackingSystemField.TimeTrackingValue) mv.getOldValue();
                    TimeTrackingSystemField.TimeTrackingValue newVal = (TimeTrackingSystemField.TimeTrackingValue) mv.getNewValue();

                    // Because && binds tighter than ||, each key compares only its own component.
                    // For example, with "timeestimate", a remaining estimate of 2h before and 2h
                    // after fails even when the original estimate changed.
                    if (fieldKey.equals("timeestimate") && Objects.equals(oldVal.getRemainingEstimate(), newVal.getRemainingEstimate()) ||
                        fieldKey.equals("timeoriginalestimate") && Objects.equals(oldVal.getOriginalEstimate(), newVal.getOriginalEstimate())) {
                        setExceptionMessage(
                                field,
                                i18nResolver.getText("com.fenvedex.jmwe.field.changed.validator.message", field.getName()),
                                i18nResolver.getText("com.fenvedex.jmwe.field.changed.validator.long.message", field.getName()),
                                transientVars,
                                false
                        );
                    }
                }
                // Returning here keeps the estimate keys out of the generic comparison, which
                // would see no entry under their own names.
                return;
            }

            ModifiedValue mv = mutableIssue.getModifiedFields().get(fieldKey);

            // For issue links, a missing entry fails. A present entry fails only when its new
            // value is an IssueLinkingValue whose validation result is null. Any other present
            // entry passes.
            if (fieldKey.equals("issuelinks")) {
                if (mv == null) {
                    setExceptionMessage(
                            field,
                            i18nResolver.getText("com.fenvedex.jmwe.field.changed.validator.message", field.getName()),
                            i18nResolver.getText("com.fenvedex.jmwe.field.changed.validator.long.message", field.getName()),
                            transientVars,
                            false
                    );
                } else if (mv.getNewValue() != null && mv.getNewValue() instanceof IssueLinksSystemField.IssueLinkingValue) {
                    IssueLinksSystemField.IssueLinkingValue ilv = (IssueLinksSystemField.IssueLinkingValue) mv.getNewValue();
                    // A null validation result is treated as the links not having been changed.
                    if (ilv.getValidationResult() == null) {
                        setExceptionMessage(
                                field,
                                i18nResolver.getText("com.fenvedex.jmwe.field.changed.validator.message", field.getName()),
                                i18nResolver.getText("com.fenvedex.jmwe.field.changed.validator.long.message", field.getName()),
                                transientVars,
                                false
                        );
                    }
                }
                return;
            }

            // Attachments pass only when the new value is a non-empty collection. Otherwise the
            // message is set and execution continues into the generic check below.
            if (fieldKey.equals("attachment")) {
                // The new value is assumed to be a Collection here; a missing entry short-circuits
                // before the cast.
                if (mv != null && ((Collection)mv.getNewValue()).size() != 0) {
                    return;
                }
                setExceptionMessage(
                        field,
                        i18nResolver.getText("com.fenvedex.jmwe.field.changed.validator.message", field.getName()),
                        i18nResolver.getText("com.fenvedex.jmwe.field.changed.validator.long.message", field.getName()),
                        transientVars,
                        false
                );
            }

            // A field counts as unchanged when it has no entry, when old and new are the same
            // reference (including both null), or when they are equal. For example, old "A" and
            // new "A" fail, while old null and new "B" pass.
            if (mv == null || mv.getOldValue() == mv.getNewValue() ||
                    (mv.getOldValue() != null && mv.getOldValue().equals(mv.getNewValue()))) {
                setExceptionMessage(
                        field,
                        i18nResolver.getText("com.fenvedex.jmwe.field.changed.validator.message", field.getName()),
                        i18nResolver.getText("com.fenvedex.jmwe.field.changed.validator.long.message", field.getName()),
                        transientVars,
                        false
                );
            }
        }
    }

}
