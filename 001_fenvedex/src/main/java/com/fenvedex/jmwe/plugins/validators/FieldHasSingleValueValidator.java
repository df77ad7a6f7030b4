/*
 * Rejects an issue whose configured field holds more than one value. Values that are not a
 * Collection, and issues that do not have the field, pass untouched. When "jira.excludingSubtasks"
 * is "yes", values also found in the same field of any sub-task are discounted before counting,
 * and a separate pair of messages is used. Failures are reported through setExceptionMessage with
 * localized short and long texts.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.annotation.Argument;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.ScriptManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FieldHasSingleValueValidator extends GenericValidator {

	private final I18nResolver i18nResolver;

	@Argument("fieldKey")
	private String fieldKey;

	@Argument("jira.excludingSubtasks")
	private String excludingSubtasks;

	public FieldHasSingleValueValidator(WorkflowUtils workflowUtils, FieldCollectionsUtils fieldCollectionsUtils, ThirdPartyPluginLicenseStorageManager licenseManager, I18nResolver i18nResolver, ScriptManager scriptManager) {
		super(workflowUtils, fieldCollectionsUtils, licenseManager, scriptManager);
		this.i18nResolver = i18nResolver;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	protected void doValidate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException, WorkflowException {
		Field field = workflowUtils.getFieldFromKey(fieldKey);

		Issue issue = getIssue();
		Object value = workflowUtils.getFieldValueFromIssue(issue, field, false);

		// skip single values
		if (!(value instanceof Collection) || !fieldCollectionsUtils.isIssueHasField(issue, field))
			return;

		// Empty and single-element collections pass at once.
		if (((Collection<Object>)value).size() > 1) {
			if(excludingSubtasks != null && excludingSubtasks.equals("yes")) {
				// Copying into a HashSet collapses duplicates and keeps removeAll off the issue's
				// own collection. For example, [A, A] counts as 2 above but as 1 here, so it
				// passes in this mode.
				Set<Object> values = new HashSet<Object>((Collection<Object>)value);

				for (final Object subtask : issue.getSubTaskObjects()) {
					// Sub-tasks without the field are skipped, and a sub-task value that is not a
					// Collection removes nothing.
					if (!fieldCollectionsUtils.isIssueHasField((Issue) subtask, field))
						continue;

					final Object subtaskValue = workflowUtils.getFieldValueFromIssue((Issue) subtask, field, false);

					if (subtaskValue instanceof Collection<?>)
						values.removeAll((Collection<Object>) subtaskValue);
				}


				// Example: issue {A, B, C} with a sub-task holding {B, C} leaves {A} and passes.
				// If the sub-task holds only {C}, {A, B} remains and the issue fails.
				if (values.size() > 1) {
					setExceptionMessage(field,
							i18nResolver.getText(
									"com.fenvedex.jmwe.field.has.single.value.validator.msg.subtasks", field.getName()),
							i18nResolver.getText(
									"com.fenvedex.jmwe.field.has.single.value.validator.longmsg.subtasks", field.getName()));
				}
			} else {
				setExceptionMessage(field,
						i18nResolver.getText(
								"com.fenvedex.jmwe.field.has.single.value.validator.msg", field.getName()),
						i18nResolver.getText(
								"com.fenvedex.jmwe.field.has.single.value.validator.longmsg", field.getName()));
			}
		}
	}
}
