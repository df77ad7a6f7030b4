/*
 * Copies one field's value into another field on the transition's own issue. The source value is
 * built from the current value or, optionally, from the value before this transition's change, and
 * a two-value cascading select can be flattened to one value. The result is then written with
 * FieldValueService into the shared change holder. The issue is saved and its history recorded
 * only when shouldUpdateIssueAndGenerateHistory allows it.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;
import java.util.Map;

public class CopyValueFromOtherFieldPostFunction extends AbstractPreserveChangesPostFunction {

	private final FieldValueService fieldValueService;
	private final CustomFieldManager customFieldManager;

	public CopyValueFromOtherFieldPostFunction(WorkflowUtils workflowUtils, PluginLicenseManager licenseManager,
											   IssueUpdater issueUpdater, IssueManager issueManager,
											   BuildUtilsInfo buildUtilsInfo, IssueIndexManager issueIndexManager,
											   FieldValueService fieldValueService,
											   CustomFieldManager customFieldManager,
											   PreferencesService preferencesService, ScriptManager scriptManager, LogManagerFactory logManagerFactory, ExecutionLogsService executionLogsService) {
		super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, issueIndexManager, workflowUtils, executionLogsService, preferencesService, scriptManager, logManagerFactory);
		this.fieldValueService = fieldValueService;
		this.customFieldManager = customFieldManager;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void executeFunction(final Map<String, Object> transientVars, Map<String, String> args,
								   @SuppressWarnings("rawtypes") PropertySet ps,
								   MyIssueChangeHolder myIssueChangeHolder) throws WorkflowException {
		String fieldFromKey = args.get("sourceField");
		final String fieldToKey = args.get("destinationField");
		final String oldValue = args.get("oldValue");
		// Each option is off unless its argument equals "yes" in any letter case, so a missing
		// argument leaves it off.
		final boolean bOldValue = (oldValue != null && oldValue.equalsIgnoreCase("yes"));
		final String appendValues = args.get("appendValues");
		final boolean bAppendValues = (appendValues != null && appendValues.equalsIgnoreCase("yes"));
		final String catenateCascading = args.get("catenateCascading");
		final boolean bCatenateCascading = (catenateCascading != null && catenateCascading.equalsIgnoreCase("yes"));
		final boolean ignoreEmptyValue = "yes".equalsIgnoreCase(args.get("ignoreEmptyValue"));

		final Field fieldFrom = workflowUtils.getFieldFromKey(fieldFromKey);
		final Field fieldTo = workflowUtils.getFieldFromKey(fieldToKey);
		// Display names fall back to the raw keys and are used only in the debug message.
		String fieldFromName = (fieldFrom != null) ? fieldFrom.getName() : fieldFromKey;
		String fieldToName = (fieldTo != null) ? fieldTo.getName() : fieldToKey;

		MutableIssue issue = getIssue(transientVars);

		// The condition script runs before any field value is read, so a failing condition changes
		// nothing.
		if (!checkConditionalExecution(transientVars, args, ps)) {
			return;
		}

		FieldValueHolder sourceValue;
		// The pre-transition value is used only when this transition actually modified the source
		// field; otherwise the current value is read.
		if (bOldValue && issue.getModifiedFields().containsKey(fieldFromKey)) {
			ModifiedValue mv = issue.getModifiedFields().get(fieldFromKey);
			if (mv != null) {
				sourceValue = fieldValueService.createFieldValueHolder(fieldFromKey, mv.getOldValue(), true);
			}
			else {
				sourceValue = fieldValueService.createFieldValueHolder(issue, fieldFromKey, true);
			}
		}
		else {
			sourceValue = fieldValueService.createFieldValueHolder(issue, fieldFromKey, true);
		}

		// An empty source stops the function when ignoreEmptyValue is set; otherwise the empty
		// value is written and can clear the destination.
		if (ignoreEmptyValue && sourceValue.isEmpty()) {
			return;
		}

		// A cascading select that holds both parent and child either becomes one string joined by
		// " - " (for example parent "Europe" and child "France" give "Europe - France") or keeps
		// only the value at index 1.
		if (sourceValue.size() == 2 && customFieldManager.isCustomField(fieldFromKey) && customFieldManager.getCustomFieldObject(fieldFromKey).getCustomFieldType() instanceof CascadingSelectCFType) {
			if (bCatenateCascading) {
				sourceValue = fieldValueService.createFieldValueHolder(fieldFromKey, sourceValue.getSingleStringValue(" - "), true);
			}
			else {
				sourceValue = fieldValueService.createFieldValueHolder(fieldFromKey, sourceValue.getValue(1), true);
			}
		}

		Object currentValue = null;
		// The destination is read only when append or copy-only-if-not-set needs it, so null here
		// otherwise means replace.
		if (bAppendValues || "yes".equals(args.get("copyOnlyIfNotSet"))) {
			currentValue = fieldValueService.getFieldValueFromIssue(issue, fieldTo, false);
		}

		// The copyOnlyIfNotSet argument is compared case-sensitively. Any non-null value other
		// than an empty collection counts as set and ends the function.
		if ("yes".equals(args.get("copyOnlyIfNotSet")) && currentValue != null && (!(currentValue instanceof Collection) || !((Collection<?>) currentValue).isEmpty())) {
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug(String.format((bAppendValues ? "Adding" : "Copying") + " value [%s] from issue %s field '%s' to '%s'", sourceValue.toString(), issue.getKey(), fieldFromName, fieldToName));
		}

		// Writing uses the calling user, and in append mode the current value is passed so that
		// setFieldValue can merge it with the source value.
		fieldValueService.setFieldValue(issue, fieldTo, sourceValue, bAppendValues ? currentValue : null, myIssueChangeHolder, false, "yes".equalsIgnoreCase(args.get("createMissingValues")), getCallerUser(transientVars, args), false);

		if (shouldUpdateIssueAndGenerateHistory(issue, transientVars, args)) {
			updateIssue(issue, myIssueChangeHolder.getChangeItems(), getCallerUser(transientVars, args), false, true);
			recordChangesForIssue(getCallerUser(transientVars, args), issue, myIssueChangeHolder.getChangeItems());
		}
	}

}
