/*
 * Copies one field's value from the transitioning issue onto its parent issue. The field named in
 * the args is resolved first, and an unknown key aborts the function with an exception. Nothing
 * changes when the source value is empty, when the issue has no parent, or when the
 * conditional-execution check fails. Otherwise the parent is reloaded, the value is set into a
 * change holder, and those change items are used to update the parent and record its changes.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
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

import java.util.Map;

public class AddFieldValueToParentFunction extends AbstractPreserveChangesPostFunction
{
	private final FieldValueService fieldValueService;
	/**
	 * Args key holding the field key to copy.
	 */
	private static final String FIELD = "field";

	public AddFieldValueToParentFunction(WorkflowUtils workflowUtils,IssueManager issueManager, 
			PluginLicenseManager licenseManager,IssueUpdater issueUpdater,BuildUtilsInfo buildUtilsInfo,
			IssueIndexManager indexManager, FieldValueService fieldValueService, PreferencesService preferencesService,
			ScriptManager scriptManager, LogManagerFactory logManagerFactory, ExecutionLogsService executionLogsService)
	{
		super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils, executionLogsService,
				preferencesService, scriptManager, logManagerFactory);
		this.fieldValueService = fieldValueService;
	}


	@Override
	public void executeFunction(Map<String, Object> transientVars, Map<String, String> args, final PropertySet ps, MyIssueChangeHolder tempChangeHolder) throws WorkflowException
	{
		final String fieldKey = args.get(FIELD);
		final Field field = workflowUtils.getFieldFromKey(fieldKey);
		// An unknown field key fails the transition instead of skipping it silently.
		if (field == null){
			throw new IllegalArgumentException("Error while executing function : field [" + fieldKey  + "] not found");
		}
		final MutableIssue issue = getIssue(transientVars);
		final FieldValueHolder sourceValue = fieldValueService.createFieldValueHolder(issue, fieldKey, true);
		// An empty source value leaves the parent untouched; a missing parent also returns early
		// below.
		if (!sourceValue.isEmpty()){
			final Issue parentIssue = issue.getParentObject();
			if (parentIssue == null)
				return;

			Object currentValue = fieldValueService.getFieldValueFromIssue(parentIssue, field, true);
			// The conditional check receives the parent issue and its current value as script
			// variables; a false result skips the copy.
			if (!checkConditionalExecution(transientVars, args, ps, x -> x.addIssueVariable("parentIssue",parentIssue).addVariable("currentValue", currentValue).evalAsBoolean())){
				return;
			}
			
			// Fetches a fresh MutableIssue by id, so the edits go onto an object loaded through
			// the issue manager.
			final MutableIssue modifiedIssue = issueManager.getIssueObject(parentIssue.getId());
			Object existingValue = fieldValueService.getFieldValueFromIssue(parentIssue, field, false);
			DefaultIssueChangeHolder changeHolder = new DefaultIssueChangeHolder();
			// createMissingValues is on only for "yes", case-insensitively; a missing arg or any
			// other value turns it off.
			fieldValueService.setFieldValue(modifiedIssue, field, sourceValue, existingValue, changeHolder, false, 
					"yes".equalsIgnoreCase(args.get("createMissingValues")), getCallerUser(transientVars, args), true);
			// The same change items drive both the stored update and the change record on the next
			// line.
			updateIssue(modifiedIssue, changeHolder.getChangeItems(), getCallerUser(transientVars, args), false, true);
			recordChangesForIssue(getCallerUser(transientVars, args), modifiedIssue, changeHolder.getChangeItems());
		}
	}
}
