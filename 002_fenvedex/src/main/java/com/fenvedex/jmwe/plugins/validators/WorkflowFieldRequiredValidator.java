/*
 * Holds the configuration screens of a validator that names one or more required fields:
 * getVelocityParamsForView turns the stored field keys into readable names, and
 * getDescriptorParams copies the form values back into the descriptor args.
 * getVelocityParamsForEdit runs the input and view steps in that order, so the edit screen shows
 * the saved values.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WorkflowFieldRequiredValidator extends BaseWorkflowValidator {
	public static final String FIELDKEY = "fieldKey";
	public static final String SELECTED_FIELD = "selectedField";
	public static final String ERROR_MESSAGE = "errorMessage";
	public static final String SHOW_ASTERISK = "showAsterisk";

	private final FieldManager fieldManager;

	public WorkflowFieldRequiredValidator(PluginLicenseManager licenseManager, FieldManager fieldManager,
			ExecutionLogsService executionLogsService) {
		super(licenseManager, executionLogsService);
		this.fieldManager = fieldManager;
	}

	protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}

	@Override
	protected void getVelocityParamsForInput(Map velocityParams) {
	}

	@Override
	protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
		final ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
		final Map args = validatorDescriptor.getArgs();

		// The hidFieldsList form, when present and non-empty, wins over fieldKey; for example
		// "summary@@duedate@@" becomes "summary,duedate," and then, with the trailing comma cut,
		// "summary,duedate".
		String strFields = (String) args.get("hidFieldsList");
		if (!StringUtils.isEmpty(strFields)) {
			strFields = strFields.replaceAll("@@", ",");
			if (strFields.endsWith(",")) {
				strFields = strFields.substring(0, strFields.length() - 1);
			}

		} else {
			strFields = (String) args.get(FIELDKEY);
		}

		// "field" keeps the raw comma-separated keys, while "fields" below gets the display names.
		velocityParams.put("field", strFields);

		if (strFields != null) {
			StringBuilder sb = new StringBuilder();
			boolean bFirst = true;
			for (String fieldKey : strFields.split(",")) {
				if (bFirst) {
					bFirst = false;
				} else {
					sb.append(", ");
				}
				// A key the FieldManager cannot resolve is still listed, as "Invalid field (key)",
				// so the view drops no entry.
				Field f = fieldManager.getField(fieldKey);
				if (f == null) {

					sb.append("Invalid field (" + fieldKey + ")");

				} else {
					sb.append(f.getName());
				}
			}

			velocityParams.put("fields", sb.toString());
		} else {
			// Reached only when neither hidFieldsList nor fieldKey is set.
			velocityParams.put("fields", "No field specified");
		}

		velocityParams.put(ERROR_MESSAGE, args.get(ERROR_MESSAGE));
		velocityParams.put(SHOW_ASTERISK, args.get(SHOW_ASTERISK));
		super.getVelocityParamsForView(velocityParams, descriptor);
	}

	/**
	 * This gets the parameters from the form to store in the descriptor
	 */
	@Override
	public Map<String, String> getDescriptorParams(Map formParams) {
		Map<String, String> params = super.getDescriptorParams(formParams);
		// extractSingleParam throws IllegalArgumentException when it cannot get one value; for
		// errorMessage and field that just leaves the key unset.
		try {
			String strErrorMessage = extractSingleParam(formParams, ERROR_MESSAGE);
			params.put(ERROR_MESSAGE, strErrorMessage);
		} catch (IllegalArgumentException e) {
		}

		try {
			String sourceField = extractSingleParam(formParams, "field");
			params.put(FIELDKEY, sourceField);
		} catch (IllegalArgumentException e) {
		}

		try {
			params.put(SHOW_ASTERISK, extractSingleParam(formParams, SHOW_ASTERISK));
		} catch (IllegalArgumentException e) {
			// An absent asterisk option is stored as "no" instead of being left out.
			params.put(SHOW_ASTERISK,"no");
		}

		// A null hidFieldsList counts as empty in the view step, so later views read fieldKey.
		params.put("hidFieldsList", null);

		return params;
	}
}
