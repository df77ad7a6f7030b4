/*
 * Builds the configuration form data for a workflow post-function that sets one issue field, and
 * converts the submitted form into the string arguments stored on its function descriptor.
 * getVelocityParamsForInput offers the settable fields from fieldCollectionsUtils.
 * getVelocityParamsForView reads the chosen field through workflowUtils and the other options
 * straight from the descriptor, decoding the value template that getDescriptorParams encoded on
 * save. getDescriptorParams gives the yes/no options a default of "no" and the value type a
 * default of "rawValue", while an absent field or value is only logged. The superclass contributes
 * its own entries last on each path.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowSetFieldValueFunction extends AbstractConditionalWorkflowFunction implements WorkflowPluginFunctionFactory {
	
	public static final String VALUE = "value";
	public static final String RAW_VALUE = "rawValue";
	public static final String CREATE_MISSING_VALUES = "createMissingValues";
	private Logger log = LoggerFactory.getLogger(WorkflowSetFieldValueFunction.class);
	public static final String FIELD = "field";
	public static final String VALUE_TYPE = "valueType";
	public static final String SELECTED_FIELD = "selectedField";
	public static final String FIELD_LIST = "fieldList";
	public static final String COPY_ONLY_IF_NOT_SET = "copyOnlyIfNotSet";
	
	static final String APPEND_VALUES = "appendValues";
	static final String IGNORE_EMPTY_VALUE = "ignoreEmptyValue";
	
	/**
	 * Provides the list of fields a user can pick as the target.
	 */
	private final FieldCollectionsUtils fieldCollectionsUtils;
	/**
	 * Resolves the stored field argument back into a field for display.
	 */
	private final WorkflowUtils workflowUtils;
	
	public WorkflowSetFieldValueFunction(FieldCollectionsUtils fieldCollectionsUtils,
			WorkflowUtils workflowUtils,
			ThirdPartyPluginLicenseStorageManager licenseManager) {
		super (licenseManager);
		this.fieldCollectionsUtils = fieldCollectionsUtils;
		this.workflowUtils = workflowUtils;
	}

	protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor)
    {
        // Input runs before view, so the stored valueType replaces the "template" default; an
        // existing descriptor without that argument ends up with null rather than the default.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
        super.getVelocityParamsForEdit(velocityParams, descriptor);
    }
	
	protected void getVelocityParamsForInput(Map velocityParams) {
		List<Field> fields = fieldCollectionsUtils.getSettableFields();
		// Wrapped read-only so the template cannot change the list it was given.
		velocityParams.put(FIELD_LIST, Collections.unmodifiableList(fields));		
		velocityParams.put(VALUE_TYPE, "template");
	}
	
	protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor)
    {
        // This lookup happens before the descriptor type check below, so it runs even for a
        // descriptor that is then rejected.
        velocityParams.put(SELECTED_FIELD, workflowUtils.getFieldFromDescriptor(descriptor, FIELD));
        FunctionDescriptor functionDescriptor = null;
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }

        functionDescriptor = (FunctionDescriptor) descriptor;
        velocityParams.put(COPY_ONLY_IF_NOT_SET, functionDescriptor.getArgs().get(COPY_ONLY_IF_NOT_SET));
        String valueType = (String) functionDescriptor.getArgs().get(VALUE_TYPE);
        velocityParams.put(VALUE_TYPE, valueType);
        velocityParams.put(VALUE, Utils.decodeTemplate((String) functionDescriptor.getArgs().get(VALUE)));
        // Copied as stored; the view path applies no "no" default, unlike getDescriptorParams.
        String appendValues = (String) functionDescriptor.getArgs().get(APPEND_VALUES);
        velocityParams.put(APPEND_VALUES, appendValues);
        velocityParams.put(IGNORE_EMPTY_VALUE, functionDescriptor.getArgs().get(IGNORE_EMPTY_VALUE));
        velocityParams.put(CREATE_MISSING_VALUES, functionDescriptor.getArgs().get(CREATE_MISSING_VALUES));
        super.getVelocityParamsForView(velocityParams, descriptor);
    }
	
	@Override
	public Map<String, String> getDescriptorParams(Map conditionParams) {
		Map<String, String> params = new HashMap<String, String>();
		try {
			// An absent target field is only logged, so the saved descriptor can lack the field
			// argument entirely.
			String sourceField = extractSingleParam (conditionParams, FIELD);
			params.put(FIELD, sourceField);
		} catch (IllegalArgumentException e){
			log.warn(e.getMessage(), e);
		}
		try {
			params.put(COPY_ONLY_IF_NOT_SET, extractSingleParam (conditionParams, COPY_ONLY_IF_NOT_SET));
		} catch (IllegalArgumentException e){
			params.put(COPY_ONLY_IF_NOT_SET, "no");
		}
		try {
			params.put(VALUE_TYPE, extractSingleParam (conditionParams, VALUE_TYPE));
		} catch (IllegalArgumentException e) {
			// The saved default is rawValue, while the form for a new function starts with
			// template.
			params.put(VALUE_TYPE, "rawValue");
		}
		try {
			// Encoded before storage; getVelocityParamsForView reverses this with decodeTemplate.
			// An absent value leaves no key.
			String encodedTemplate = Utils.encodeTemplate(extractSingleParam (conditionParams, VALUE));
			params.put(VALUE, encodedTemplate);
		} catch (IllegalArgumentException e) {
			log.warn(e.getMessage(), e);
		}
		try {
			params.put(APPEND_VALUES, extractSingleParam (conditionParams, APPEND_VALUES));
		} catch (IllegalArgumentException e) {
			params.put(APPEND_VALUES, "no");
		}
		try {
			params.put(IGNORE_EMPTY_VALUE, extractSingleParam (conditionParams, IGNORE_EMPTY_VALUE));
		} catch (IllegalArgumentException e) {
			params.put(IGNORE_EMPTY_VALUE, "no");
		}
		try {
			params.put(CREATE_MISSING_VALUES, extractSingleParam (conditionParams, CREATE_MISSING_VALUES));
		} catch (IllegalArgumentException e) {
			params.put(CREATE_MISSING_VALUES, "no");
		}
		
		// Superclass entries go in last and win over any same-named key set above.
		params.putAll((Map<? extends String, ? extends String>) (Map) super.getDescriptorParams(conditionParams));
		return params;
	}

	@Override
	protected EnumSet<Constraints> getPositionConstraints() {
		// Reports two position constraints, BEFORE_HISTORY and BEFORE_CREATE, where the
		// entity-property function reports only AFTER_CREATE.
		return EnumSet.of(Constraints.BEFORE_HISTORY, Constraints.BEFORE_CREATE);
	}
}
