/*
 * Passes a workflow transition only if the configured field was actually modified on the issue
 * during that transition. The method looks up the field and requires a MutableIssue, because only
 * that type exposes getModifiedFields. It then takes one of three paths. The two time estimates
 * are compared inside the shared "timetracking" entry, issue links are checked through their
 * IssueLinkingValue, and every other key compares the old and new values of its own ModifiedValue.
 * Each failing path calls setExceptionMessage with the same short and long localized texts naming
 * the field.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.IssueLinksSystemField;
import com.atlassian.jira.issue.fields.TimeTrackingSystemField;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.annotation.Argument;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.ScriptManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;
import java.util.Objects;

public class FieldChangedValidator extends GenericValidator {

	@Argument("fieldKey")
	private String fieldKey;
	private final I18nResolver i18nResolver;

	public FieldChangedValidator(WorkflowUtils workflowUtils, FieldCollectionsUtils fieldCollectionsUtils, ThirdPartyPluginLicenseStorageManager licenseManager, I18nResolver i18nResolver, ScriptManager scriptManager) {
		super(workflowUtils, fieldCollectionsUtils, licenseManager, scriptManager);
		this.i18nResolver = i18nResolver;
	}

	@SuppressWarnings("unchecked")
	protected void doValidate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException, WorkflowException {
		// The field is resolved before the "timespent" key is remapped, so the messages use the
		// configured field's name.
		Field field = workflowUtils.getFieldFromKey(fieldKey);

		Issue issue = getIssue();
		MutableIssue mu = null;
		if (issue instanceof MutableIssue)
			mu = (MutableIssue) issue;

		// Any issue that is not a MutableIssue passes without a check, because its modified fields
		// cannot be read.
		if (mu == null)
			return;

		// Time spent is recorded as worklog changes, so that entry of the modified fields is the
		// one inspected.
		if (fieldKey.equals("timespent"))
			fieldKey = "worklog";

		// Remaining and original estimates share one "timetracking" entry, so the specific
		// estimate must be compared inside it.
		if (fieldKey.equals("timeestimate") || fieldKey.equals("timeoriginalestimate")) {
			@SuppressWarnings("rawtypes")
			ModifiedValue mv = mu.getModifiedFields().get("timetracking");

			// No "timetracking" entry means neither estimate was touched in this transition.
			if (mv == null) {
				setExceptionMessage(field,
						i18nResolver.getText(
								"com.fenvedex.jmwe.field.changed.validator.message", field.getName()),
						i18nResolver.getText(
								"com.fenvedex.jmwe.field.changed.validator.long.message", field.getName()));
			} else {
				TimeTrackingSystemField.TimeTrackingValue oldVal = (TimeTrackingSystemField.TimeTrackingValue) mv.getOldValue();
				TimeTrackingSystemField.TimeTrackingValue newVal = (TimeTrackingSystemField.TimeTrackingValue) mv.getNewValue();

				// Objects.equals treats two unset estimates as equal. For example, a remaining
				// estimate of 2h to 2h, or null to null, fails, while 2h to 3h passes.
				if ((fieldKey.equals("timeestimate") && Objects.equals(oldVal.getRemainingEstimate(), newVal.getRemainingEstimate())) ||
						(fieldKey.equals("timeoriginalestimate") && Objects.equals(oldVal.getOriginalEstimate(), newVal.getOriginalEstimate()))) {
					setExceptionMessage(field,
							i18nResolver.getText(
									"com.fenvedex.jmwe.field.changed.validator.message", field.getName()),
							i18nResolver.getText(
									"com.fenvedex.jmwe.field.changed.validator.long.message", field.getName()));
				}
			}

			// Returning here keeps the estimate keys out of the generic lookup below.
			return;
		}

		@SuppressWarnings("rawtypes")
		final ModifiedValue mv = mu.getModifiedFields().get(fieldKey);

		// For links, an existing entry passes unless its new value is an IssueLinkingValue with a
		// null validation result; a new value of another type passes.
		if (fieldKey.equals("issuelinks")) {
			if (mv == null) {
				setExceptionMessage(field,
						i18nResolver.getText(
								"com.fenvedex.jmwe.field.changed.validator.message", field.getName()),
						i18nResolver.getText(
								"com.fenvedex.jmwe.field.changed.validator.long.message", field.getName()));
			} else if (mv.getNewValue() != null && mv.getNewValue() instanceof IssueLinksSystemField.IssueLinkingValue) {
				IssueLinksSystemField.IssueLinkingValue ilv = (IssueLinksSystemField.IssueLinkingValue) mv.getNewValue();

				if (ilv.getValidationResult() == null) {
					setExceptionMessage(field,
							i18nResolver.getText(
									"com.fenvedex.jmwe.field.changed.validator.message", field.getName()),
							i18nResolver.getText(
									"com.fenvedex.jmwe.field.changed.validator.long.message", field.getName()));
				}
			}
			return;
		}

		// Fails when there is no entry, or when old and new are the same reference (including both
		// null), or when they are equal by equals. For example, null to "x" passes, while null to
		// null fails on the reference test.
		if (mv == null  ||
				(mv.getOldValue() == mv.getNewValue()) ||
				// proceed equal for empty collections
				(mv.getOldValue() != null && mv.getOldValue().equals(mv.getNewValue()))) {
			setExceptionMessage(field,
					i18nResolver.getText(
							"com.fenvedex.jmwe.field.changed.validator.message", field.getName()),
					i18nResolver.getText(
							"com.fenvedex.jmwe.field.changed.validator.long.message", field.getName()));
		}
	}

}
