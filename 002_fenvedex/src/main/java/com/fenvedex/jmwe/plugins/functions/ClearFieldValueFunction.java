/*
 * Workflow post function that empties each field named in the comma-separated "fields" argument on
 * the transitioning issue. It checks the conditional-execution setting first, so a false result
 * leaves the issue and holder untouched. It then resolves each key to a field and writes a cleared
 * value through the field value service, gathering the changes in the shared holder. Finally, if
 * the base class allows it, it saves the issue and records history from those gathered change
 * items.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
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

import java.util.Map;

public class ClearFieldValueFunction extends AbstractPreserveChangesPostFunction {
	private final FieldValueService fieldValueService;
	private final ScriptManager scriptManager;
	
	public ClearFieldValueFunction(WorkflowUtils workflowUtils, PluginLicenseManager licenseManager,
			IssueUpdater issueUpdater, IssueManager issueManager, BuildUtilsInfo buildUtilsInfo,
			IssueIndexManager indexManager, FieldValueService fieldValueService,
			PreferencesService preferencesService, ScriptManager scriptManager, 
			LogManagerFactory logManagerFactory, ExecutionLogsService executionLogsService) {
		super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils,
				executionLogsService, preferencesService, scriptManager, logManagerFactory);
		this.fieldValueService = fieldValueService;
		this.scriptManager = scriptManager;
	}

	@Override
	public void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps,
			MyIssueChangeHolder holder) throws WorkflowException {

		String fieldKeys = args.get("fields");
		MutableIssue issue = getIssue(transientVars);

		if (!checkConditionalExecution(transientVars, args, ps)) {
			return;
		}

		// Keys are split on bare commas with no trimming, so each piece must match a field key
		// exactly; a missing "fields" argument makes split throw a NullPointerException.
		for (String fieldKey : fieldKeys.split(",")) {
            Field field = workflowUtils.getFieldFromKey(fieldKey);
            if (field == null) {
                // An unknown key aborts the function, but fields cleared earlier in the loop
                // already have their changes in the holder.
                throw new IllegalArgumentException("Error while executing function : field [" +fieldKey+"] not found");
            }
            // A holder built with a null value stands for the cleared value that the service
            // writes.
            FieldValueHolder newValue = fieldValueService.createFieldValueHolder(fieldKey, null, true);
			// Every field writes into the same caller-supplied holder, so one save below covers
			// all listed fields.
			fieldValueService.setFieldValue(issue, field, newValue, null, holder, false, false, getCallerUser(transientVars, args), false);
		}

		if (shouldUpdateIssueAndGenerateHistory(issue, transientVars, args)) {
			// Both the save and the history entry use the change items gathered from every field
			// above.
			updateIssue(issue, holder.getChangeItems(), getCallerUser(transientVars, args), false, true);
			recordChangesForIssue(getCallerUser(transientVars, args), issue, holder.getChangeItems());
		}
	}

}
