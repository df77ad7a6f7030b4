/*
 * Configures a Groovy-expression condition in the workflow editor. getDescriptorParams stores the
 * submitted expression in encoded form under groovyExpression, plus an optional scriptDescription.
 * The view and edit screens decode the expression back for display. The input screen needs no
 * extra parameters, so the edit screen's data is just the view data.
 */
package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.fenvedex.jmwe.plugins.AbstractLicensedWorkflowPluginFactory;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.HashMap;
import java.util.Map;

public class WorkflowGroovyCondition extends AbstractLicensedWorkflowPluginFactory implements WorkflowPluginConditionFactory {
	@SuppressWarnings("rawtypes")
	protected WorkflowGroovyCondition(final ThirdPartyPluginLicenseStorageManager licenseManager) {
		super(licenseManager);
	}

	/**
	 * Argument key shared by the stored descriptor, the form field and the Velocity parameter.
	 */
	static final String GROOVY_EXPRESSION = "groovyExpression";

	@SuppressWarnings("unchecked")
	protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}

	@SuppressWarnings("unchecked")
	protected void getVelocityParamsForInput(Map velocityParams) {
	}

	@SuppressWarnings("unchecked")
	protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
		final ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
		final Map args = conditionDescriptor.getArgs();
		
		// The stored expression is kept encoded, so it is decoded before the template shows it.
		velocityParams.put(GROOVY_EXPRESSION, Utils.decodeTemplate((String) args.get(GROOVY_EXPRESSION)));
		velocityParams.put("scriptDescription", args.get("scriptDescription"));
	}

	@SuppressWarnings("unchecked")
	public Map getDescriptorParams(final Map formParams) {
		final Map<String, String> params = new HashMap<String, String>();

		// The expression is encoded on save, and both getVelocityParamsForView and GroovyCondition
		// decode it with Utils.decodeTemplate.
		params.put(GROOVY_EXPRESSION, Utils.encodeTemplate(extractSingleParam(formParams, GROOVY_EXPRESSION)));
		
		try {
			final String scriptDescription = extractSingleParam(formParams, "scriptDescription");
			params.put("scriptDescription", scriptDescription);
		} catch (IllegalArgumentException e) {
		}

		return params;
	}
}
