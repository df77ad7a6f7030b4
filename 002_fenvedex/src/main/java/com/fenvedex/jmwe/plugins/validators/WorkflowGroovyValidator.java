/*
 * Provides the configuration screens of a Groovy-script validator: the input step lists the
 * settable fields to choose from, the view step shows the stored message, script, description,
 * execution logs and chosen field, and getDescriptorParams turns the submitted form into
 * descriptor args. The script is stored through Utils.encodeTemplate on save and read back through
 * Utils.decodeTemplate for display, so the two must stay paired. Edit runs the input step and then
 * the view step, giving the edit form both the field list and the saved values.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.jmwe.logging.ExecutionLogUtils;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.AbstractLicensedWorkflowPluginFactory;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowGroovyValidator extends AbstractLicensedWorkflowPluginFactory 
		implements WorkflowPluginValidatorFactory {
	public static final String ERROR_MESSAGE = "errorMessage";
	static final String GROOVY_EXPRESSION = "groovyExpression";
	public static final String SELECTED_FIELD = "selectedField";
	public static final String FIELD_LIST = "fieldList";
	public static final String FIELD = "field";

	private final WorkflowUtils workflowUtils;
	private final FieldCollectionsUtils fieldCollectionsUtils;
	private final ExecutionLogsService executionLogsService;

	public WorkflowGroovyValidator(WorkflowUtils workflowUtils,
								   PluginLicenseManager licenseManager,
								   FieldCollectionsUtils fieldCollectionsUtils,
								   ExecutionLogsService executionLogsService) {
		super(licenseManager);
		this.workflowUtils = workflowUtils;
		this.fieldCollectionsUtils = fieldCollectionsUtils;
		this.executionLogsService = executionLogsService;
	}

	protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}

	@Override
	protected void getVelocityParamsForInput(Map velocityParams) {
		List<Field> fields = fieldCollectionsUtils.getSettableFields();
		// The template receives a read-only view, so it cannot change the list returned by
		// getSettableFields.
		velocityParams.put(FIELD_LIST, Collections.unmodifiableList(fields));
	}

	@Override
	protected void getVelocityParamsForView(Map velocityParams, final AbstractDescriptor descriptor) {
		final ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
		final Map args = validatorDescriptor.getArgs();
		
		velocityParams.put(ERROR_MESSAGE, args.get(ERROR_MESSAGE));
		velocityParams.put(GROOVY_EXPRESSION, Utils.decodeTemplate((String)args.get(GROOVY_EXPRESSION)));
		velocityParams.put("scriptDescription", args.get("scriptDescription"));

		// Adds the logs for this descriptor, looked up by correlation id through the log service.
		ExecutionLogUtils.addVelocityParamsForView(velocityParams, descriptor, executionLogsService::findLogsByCorrelationId);

		// Any exception while resolving the field key leaves no selectedField entry instead of
		// breaking the view.
		try {
			velocityParams.put(SELECTED_FIELD, workflowUtils.getFieldFromKey((String)args.get(FIELD)));
		} catch (Exception e) {
			velocityParams.remove(SELECTED_FIELD);
		}
	}

	/**
	 * This gets the parameters from the form to store in the descriptor
	 */
	@Override
	public Map getDescriptorParams(Map formParams) {
		Map<String, String> params = new HashMap<>();

		// The execution-log helper is handed both maps together with the log service's migrateLogs
		// and markLogsAsOutdated callbacks before any form value is copied.
		ExecutionLogUtils.handleSaveWorkflowExtension(
				formParams,
				params,
				executionLogsService::migrateLogs,
				executionLogsService::markLogsAsOutdated
		);

		// errorMessage and groovyExpression are required: if either cannot be extracted,
		// IllegalArgumentException leaves this method and no params are returned.
		String strErrorMessage = extractSingleParam(formParams, ERROR_MESSAGE);
		params.put(ERROR_MESSAGE, strErrorMessage);

		params.put(GROOVY_EXPRESSION, Utils.encodeTemplate(extractSingleParam(formParams, GROOVY_EXPRESSION)));

		// scriptDescription and field are optional; when missing they are simply absent from
		// params.
		try {
			String scriptDescription = extractSingleParam(formParams, "scriptDescription");
			params.put("scriptDescription", scriptDescription);
		} catch (IllegalArgumentException e) {
		}

		try {
			String sourceField = extractSingleParam(formParams, FIELD);
			params.put(FIELD, sourceField);
		} catch (IllegalArgumentException e) {
		}

		return params;
	}
}
