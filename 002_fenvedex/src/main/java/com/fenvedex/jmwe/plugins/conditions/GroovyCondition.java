/*
 * Passes a transition when a configured Groovy expression evaluates to true for the current issue.
 * The stored expression is decoded, given transientVars, issue and originalIssue as variables, and
 * evaluated once. A missing or empty expression passes.
 */
package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class GroovyCondition extends LicensedCondition {

	private final ScriptManager scriptManager;

	@SuppressWarnings("rawtypes")
	public GroovyCondition(ThirdPartyPluginLicenseStorageManager licenseManager, ScriptManager scriptManager) {
		super(licenseManager);
		this.scriptManager = scriptManager;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean doPassesCondition(final Map transientVars, final Map args, final PropertySet ps) throws WorkflowException {
		String groovyExpression = Utils.decodeTemplate((String) args.get("groovyExpression"));
		if (groovyExpression != null && !groovyExpression.isEmpty()) {
			// issue and originalIssue are both bound to the issue taken from transientVars, the
			// same variables LinkedIssuesCondition supplies before adding linkedIssue.
			GroovyExpression expression = new GroovyExpression(groovyExpression, (new WorkflowContext(transientVars, args, ps)).toString(), scriptManager);
			expression.addVariable("transientVars", transientVars);
			expression.addIssueVariable("issue", getIssue(transientVars));
			expression.addIssueVariable("originalIssue", getIssue(transientVars));
			return expression.evalAsBoolean();
		}
		// nothing to run, consider passing
		return true;
	}
}
