/*
 * Workflow post-function that adds one to a numeric field, or sets it to 1 when the field is
 * empty. It resolves the field named by the "field" arg and applies the optional Groovy condition.
 * It reads the current value through FieldValueService, writes the new Double back through
 * setFieldValue, and collects change items in holder. Those items are persisted with updateIssue
 * and then passed to recordChangesForIssue when shouldUpdateCurrentIssue allows it.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

/**
 * A postfunction class.
 *
 * Increases the value of a numeric field by one
 */
public class IncreaseFieldValueFunction extends AbstractPreserveChangesPostFunction
{
	private final FieldValueService fieldValueService;

	/**
	 * Key in args whose value names the field to increase.
	 */
	private static final String FIELD = "field";

	public IncreaseFieldValueFunction(WorkflowUtils workflowUtils,
	                                  ThirdPartyPluginLicenseStorageManager licenseManager,
	                                  IssueUpdater issueUpdater,
	                                  IssueManager issueManager,
	                                  BuildUtilsInfo buildUtilsInfo,
	                                  IssueIndexManager indexManager,
	                                  FieldValueService fieldValueService,
	                                  PreferencesService preferencesService,
	                                  ScriptManager scriptManager)
	{
		super(licenseManager,issueUpdater,issueManager,buildUtilsInfo,indexManager,workflowUtils, preferencesService,scriptManager);
		this.fieldValueService = fieldValueService;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void executeFunction(Map transientVars, Map args, PropertySet ps, MyIssueChangeHolder holder) throws WorkflowException {

		String fieldKey = (String) args.get(FIELD);
		Field field = workflowUtils.getFieldFromKey(fieldKey);

		// An unknown field key throws IllegalArgumentException before the issue or the condition
		// is looked at.
		if (field == null) {
			throw new IllegalArgumentException("Error while executing function : field ["+fieldKey+"] not found");
		}

		MutableIssue issue = getIssue(transientVars);

		GroovyExpression groovyExpression = groovyCondition(transientVars, args, ps);
		// A false condition returns without reading or changing the field.
		if (groovyExpression != null && !groovyExpression.evalAsBoolean())
		{
			return;
		}

		FieldValueHolder sourceValue = fieldValueService.createFieldValueHolder(issue,fieldKey);

		if (!sourceValue.isEmpty())
		{
			//expects a single numeric value held as a Double
			if (sourceValue.isSingleValue() && sourceValue.getFirstValueOrNull() instanceof Double)
			{
				Double dValue = (Double)sourceValue.getFirstValueOrNull();
				sourceValue = new FieldValueHolder(dValue + 1);

				// Passing null as the current value makes the new value replace the old one
				// instead of being combined with it.
				fieldValueService.setFieldValue(issue,field,sourceValue,null,holder,false,false);

				if (shouldUpdateCurrentIssue(issue,transientVars,args))
				{
					updateIssue(issue,holder.getChangeItems(),getCallerUser(transientVars,args),false,true);
					// The same change items are first persisted by updateIssue and then passed to
					// recordChangesForIssue.
					recordChangesForIssue(getCallerUser(transientVars,args),issue,holder.getChangeItems());
				}
			}
			else
			{
				throw new IllegalArgumentException("Increase Field Value post-function only operates on Numeric fields.");
			}

		}
		else
		{
			//value is 1
			Double dValue = new Double(1);
			// An empty field is treated as zero, so the result is 1.0, written and persisted the
			// same way as an increase.
			sourceValue = new FieldValueHolder(dValue);

			fieldValueService.setFieldValue(issue,field,sourceValue,null,holder,false,false);

			if (shouldUpdateCurrentIssue(issue,transientVars,args))
			{
				updateIssue(issue,holder.getChangeItems(),getCallerUser(transientVars,args),false,true);
				recordChangesForIssue(getCallerUser(transientVars,args),issue,holder.getChangeItems());
			}
		}
	}
}
