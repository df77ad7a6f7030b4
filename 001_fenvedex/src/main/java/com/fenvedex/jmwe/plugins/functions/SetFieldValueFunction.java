/*
 * Sets one issue field, chosen by key, from a literal, a Groovy expression or a Groovy template,
 * after reading the field's current value. An optional Groovy condition, copyOnlyIfNotSet and
 * ignoreEmptyValue can each end the function without a change. Otherwise FieldValueService applies
 * the value, replacing or appending to the current one and recording changes in the holder. The
 * issue is then written through updateIssue when shouldUpdateCurrentIssue allows it.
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
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;
import java.util.Map;

public class SetFieldValueFunction extends AbstractPreserveChangesPostFunction
{
	private final FieldValueService fieldValueService;
	private final ScriptManager scriptManager;
	
	public SetFieldValueFunction(WorkflowUtils workflowUtils, ThirdPartyPluginLicenseStorageManager licenseManager, IssueUpdater issueUpdater, IssueManager issueManager, BuildUtilsInfo buildUtilsInfo, IssueIndexManager indexManager, FieldValueService fieldValueService, PreferencesService preferencesService, ScriptManager scriptManager)
	{
		super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils, preferencesService, scriptManager);
		this.fieldValueService = fieldValueService;
		this.scriptManager = scriptManager;
	}

	@Override
	public void executeFunction(Map transientVars, Map args, PropertySet ps, MyIssueChangeHolder holder) throws WorkflowException
	{
		String fieldKey = (String)args.get("field");
		boolean appendValues = "yes".equalsIgnoreCase((String)args.get("appendValues"));
		boolean ignoreEmptyValue = "yes".equalsIgnoreCase((String)args.get("ignoreEmptyValue"));

		Field field = this.workflowUtils.getFieldFromKey(fieldKey);
		// An unknown field key fails the transition rather than being skipped.
		if (field == null) {
			throw new IllegalArgumentException("Error while executing function : field [" + fieldKey + "] not found");
		}

		MutableIssue issue = getIssue(transientVars);
		
		Object currentValue = this.fieldValueService.getFieldValueFromIssue(issue, field, true);

		GroovyExpression groovyExpression = groovyCondition(transientVars, args, ps);
		if ((groovyExpression != null) && (((Boolean)groovyExpression.addVariable("currentValue", currentValue).evalAsBoolean()).booleanValue() == false)) {
			return;
		}

		String value = Utils.decodeTemplate((String)args.get("value"));
		boolean useGroovy = "expression".equals(args.get("valueType"));
		boolean useTemplate = "template".equals(args.get("valueType"));

		// An empty collection counts as not set, so copyOnlyIfNotSet still writes into, e.g., an
		// empty multi-value field; appendValues on, or any copyOnlyIfNotSet value other than
		// "yes", always gets past this check.
		if ((currentValue != null) && ((!(currentValue instanceof Collection)) || (!((Collection)currentValue).isEmpty())) && (appendValues == false) && (args.get("copyOnlyIfNotSet") != null) && (((String)args.get("copyOnlyIfNotSet")).equalsIgnoreCase("yes"))) {
			return;
		}

		FieldValueHolder newValue;
		// A valueType that is neither expression nor template uses the decoded value as a literal
		// string, with no script run.
		if ((useGroovy) || (useTemplate)) {
			GroovyExpression expression = new GroovyExpression(value, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
			expression.addVariable("transientVars", transientVars);
			expression.addIssueVariable("issue", issue);
			expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
			expression.addVariable("currentValue", currentValue);

			Object res;
			if (useGroovy) {
				res = expression.eval();
			}
			else {
				res = expression.evalTemplate();
			}
			// The raw script result, which may be any object, is turned into a holder by the
			// service using the field key.
			newValue = this.fieldValueService.createFieldValueHolderFomGroovyResult(res, fieldKey);
		}
		else {
			newValue = new FieldValueHolder(value);
		}

		if ((ignoreEmptyValue) && (newValue.isEmpty())) {
			return;
		}

		// When appending, the current value is passed so the new value can be combined with it;
		// otherwise null is passed. The last argument forwards createMissingValues, true only for
		// "yes".
		this.fieldValueService.setFieldValue(issue, field, newValue, appendValues ? currentValue : null, holder, false, "yes".equalsIgnoreCase((String)args.get("createMissingValues")));

		// The change items that setFieldValue gathered in holder are what updateIssue receives.
		if (shouldUpdateCurrentIssue(issue, transientVars, args))
			updateIssue(issue, holder.getChangeItems(), getCallerUser(transientVars, args), false, true);
	}
}
