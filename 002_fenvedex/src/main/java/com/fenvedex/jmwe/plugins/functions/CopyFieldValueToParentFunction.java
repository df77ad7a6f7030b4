package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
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

import java.util.Collection;
import java.util.Map;

/**
 * A postfunction class.
 *
 * Copies the value of a field of the issue to the same field of its parent issue
 */
public class CopyFieldValueToParentFunction extends AbstractPreserveChangesPostFunction
{
	private final FieldValueService fieldValueService;

	private static final String FIELD = "field";

	public CopyFieldValueToParentFunction(WorkflowUtils workflowUtils,
	                                      IssueManager issueManager,
	                                      ThirdPartyPluginLicenseStorageManager licenseManager,
	                                      IssueUpdater issueUpdater,
	                                      BuildUtilsInfo buildUtilsInfo,
	                                      IssueIndexManager indexManager,
	                                      FieldValueService fieldValueService,
	                                      PreferencesService preferencesService,
	                                      ScriptManager scriptManager)
	{
		super(licenseManager,issueUpdater,issueManager,buildUtilsInfo,indexManager,workflowUtils, preferencesService,scriptManager);
		this.fieldValueService = fieldValueService;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void executeFunction(Map transientVars, Map args, PropertySet ps, MyIssueChangeHolder holder) throws WorkflowException {
		String fieldKey = (String) args.get(FIELD);
		Field field = workflowUtils.getFieldFromKey(fieldKey);
		boolean appendValues = "yes".equalsIgnoreCase((String) args.get("appendValues"));
		boolean ignoreEmptyValue = "yes".equalsIgnoreCase((String) args.get("ignoreEmptyValue"));

		if (field == null) {
			throw new IllegalArgumentException("Error while executing function : field ["+fieldKey+"] not found");
		}

		MutableIssue issue = getIssue(transientVars);
		FieldValueHolder sourceValue = fieldValueService.createFieldValueHolder(issue,fieldKey);

		if (ignoreEmptyValue && sourceValue.isEmpty())
		{
			return;
		}

		Issue parentIssue = issue.getParentObject();
		if (parentIssue != null)
		{
			Object currentValue = this.fieldValueService.getFieldValueFromIssue(parentIssue,field,true);

			if ("yes".equals(args.get("copyOnlyIfNotSet")) && (currentValue != null && (!(currentValue instanceof Collection) || !((Collection)currentValue).isEmpty())))
			{
				return;
			}

			GroovyExpression groovyExpression = groovyCondition(transientVars, args, ps);
			if (groovyExpression != null && !groovyExpression.addIssueVariable("parentIssue",parentIssue).addVariable("currentValue",currentValue).evalAsBoolean())
			{
				return;
			}

			MutableIssue modifiedIssue = issueManager.getIssueObject(parentIssue.getId());
			DefaultIssueChangeHolder changeHolder = new DefaultIssueChangeHolder();
			this.fieldValueService.setFieldValue(modifiedIssue,
					field,
					sourceValue,
					appendValues ? currentValue : null,
					changeHolder,
					false,
					"yes".equalsIgnoreCase((String) args.get("createMissingValues")));

			updateIssue(modifiedIssue,changeHolder.getChangeItems(),getCallerUser(transientVars,args),false,true);
			recordChangesForIssue(getCallerUser(transientVars,args),modifiedIssue,changeHolder.getChangeItems());

		}

	}
}
