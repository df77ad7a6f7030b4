/*
 * Evaluates a configured Groovy script during a transition and turns its result into validation
 * errors. The script is decoded, given transientVars, issue and originalIssue, and evaluated. A
 * String result is the error message, and a Map of field keys to messages reports errors against
 * those fields. Any other result that asBoolean judges false reports the configured errorMessage,
 * against the configured field when that field resolves.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.annotation.Argument;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GroovyValidator extends GenericValidator {

	@Argument("errorMessage")
	private String errorMsg;

	@Argument("groovyExpression")
	private String groovyExpression;
	
	@Argument("field")
	private String fieldKey;
	
	public GroovyValidator(
			WorkflowUtils workflowUtils,
			FieldCollectionsUtils fieldCollectionsUtils,
			ThirdPartyPluginLicenseStorageManager licenseManager,
            ScriptManager scriptManager) {
		super(workflowUtils, fieldCollectionsUtils, licenseManager, scriptManager);
	}

	@SuppressWarnings({ "rawtypes", "serial" })
	@Override
	protected void doValidate(Map transientVars, Map args, PropertySet ps)
			throws InvalidInputException, WorkflowException {

		// With no script configured, the transition is not checked.
		if (this.groovyExpression == null || this.groovyExpression.isEmpty()) {
			return;
		}
		
		this.groovyExpression = Utils.decodeTemplate(this.groovyExpression);
		
		GroovyExpression expression = new GroovyExpression(this.groovyExpression, 
				new WorkflowContext(transientVars, args, ps).toString(), this.scriptManager);
		
		expression.addVariable("transientVars", transientVars);
        expression.addIssueVariable("issue", getIssue());
        expression.addIssueVariable("originalIssue", getOriginalIssue());
		
		Object val = expression.eval();
		
		if (val != null && val instanceof String) {
			setExceptionMessage(null, (String) val, (String) val);
		}
		else if(val != null && val instanceof Map) {
			// Stops at the first entry whose key or value is not a String, and earlier entries
			// keep their messages, so {"summary": "Required", 5: "x"} reports only summary.
			for (Object key : ((Map<?, ?>) val).keySet()) {
				if (!(key instanceof String && ((Map<?, ?>) val).get(key) instanceof String)) {
					return;
				}
				Field f = workflowUtils.getFieldFromKey((String) key);
				setExceptionMessage(f, (String) ((Map<?, ?>) val).get(key), (String) ((Map<?, ?>) val).get(key));
			}
		}
		else if (!expression.asBoolean(val)) {
			Field f = null;
			if (StringUtils.isNotBlank(this.fieldKey)) {
				// A key that cannot be resolved leaves f null, so the message is still reported,
				// just without a field.
				try {
					f = this.workflowUtils.getFieldFromKey(this.fieldKey);
				} catch (Exception e) {
					// unknown field key: report the error without a field
				}				
			}
			setExceptionMessage(f, this.errorMsg, this.errorMsg);
		}
	}
}
