/*
 * Builds the configuration screens and saved arguments for a workflow post-function that copies a
 * field value to the parent issue. It follows the same pattern as the linked-issues variant but
 * has no link type. Editing puts the copyable field list into the Velocity context, then the
 * selected field and four flags from the descriptor args, then whatever the superclass adds.
 * getDescriptorParams turns submitted form values back into args, defaulting each flag to "no".
 * The string literals used throughout have the same values as the constants declared here.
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

public class WorkflowCopyFieldValueToParentFunction extends
		AbstractConditionalWorkflowFunction implements
		WorkflowPluginFunctionFactory {
    private Logger log = LoggerFactory
	    .getLogger(WorkflowCopyFieldValueToParentFunction.class);
    private final WorkflowUtils workflowUtils;
    private final FieldCollectionsUtils fieldCollectionsUtils;

    public static final String FIELD = "field";
    public static final String SELECTED_FIELD = "selectedField";
    public static final String FIELD_LIST = "fieldList";
    static final String APPEND_VALUES = "appendValues";
    static final String IGNORE_EMPTY_VALUE = "ignoreEmptyValue";
    public static final String COPY_ONLY_IF_NOT_SET = "copyOnlyIfNotSet";

    public WorkflowCopyFieldValueToParentFunction(WorkflowUtils workflowUtils,
	    FieldCollectionsUtils fieldCollectionsUtils,
	    ThirdPartyPluginLicenseStorageManager licenseManager) {
	super(licenseManager);
	this.workflowUtils = workflowUtils;
	this.fieldCollectionsUtils = fieldCollectionsUtils;
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected void getVelocityParamsForEdit(Map velocityParams,
	    AbstractDescriptor descriptor) {
	// Input choices go in first and current values second, with the superclass call last so it can
	// add or replace entries.
	getVelocityParamsForInput(velocityParams);
	getVelocityParamsForView(velocityParams, descriptor);
	super.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void getVelocityParamsForInput(Map velocityParams) {
	List<Field> fields = this.fieldCollectionsUtils.getCopyToFields();

	// The literal key has the same value as FIELD_LIST, so the template sees the same name as in
	// the linked-issues function.
	velocityParams.put("fieldList", Collections.unmodifiableList(fields));
    }

    @SuppressWarnings({ "unused", "unchecked", "rawtypes" })
    @Override
    protected void getVelocityParamsForView(Map velocityParams,
	    AbstractDescriptor descriptor) {
	FunctionDescriptor functionDescriptor = null;
	// The check runs before any args are read, so a wrong descriptor type fails here.
	if (!(descriptor instanceof FunctionDescriptor)) {
	    throw new IllegalArgumentException(
		    "Descriptor must be a FunctionDescriptor.");
	}

	functionDescriptor = (FunctionDescriptor) descriptor;
	// The stored "field" arg is resolved into a Field object for the template.
	velocityParams.put("selectedField", this.workflowUtils
		.getFieldFromDescriptor(descriptor, "field"));
	velocityParams.put("appendValues",
		functionDescriptor.getArgs().get("appendValues"));
	velocityParams.put("ignoreEmptyValue",
		functionDescriptor.getArgs().get("ignoreEmptyValue"));
	velocityParams.put("copyOnlyIfNotSet",
		functionDescriptor.getArgs().get("copyOnlyIfNotSet"));
	velocityParams.put("createMissingValues", functionDescriptor.getArgs().get("createMissingValues"));
	super.getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    public Map<String, String> getDescriptorParams(@SuppressWarnings("rawtypes") Map conditionParams) {
	Map<String, String> params = new HashMap<String, String>();
	// A missing or unusable field value is logged and its key is left out of the result, unlike
	// the flags below.
	try {
	    String sourceField = extractSingleParam(conditionParams, "field");
	    params.put("field", sourceField);
	} catch (IllegalArgumentException e) {
	    this.log.warn(e.getMessage(), e);
	}

	try {
	    // Each flag defaults to "no" when extraction throws, so the saved args always hold these
	    // four keys.
	    params.put("appendValues",
		    extractSingleParam(conditionParams, "appendValues"));
	} catch (IllegalArgumentException e) {
	    params.put("appendValues", "no");
	}

	try {
	    params.put("ignoreEmptyValue",
		    extractSingleParam(conditionParams, "ignoreEmptyValue"));
	} catch (IllegalArgumentException e) {
	    params.put("ignoreEmptyValue", "no");
	}

	try {
	    params.put("copyOnlyIfNotSet",
		    extractSingleParam(conditionParams, "copyOnlyIfNotSet"));
	} catch (IllegalArgumentException e) {
	    params.put("copyOnlyIfNotSet", "no");
	}

	try {
		params.put("createMissingValues", extractSingleParam(conditionParams, "createMissingValues"));
	} catch (IllegalArgumentException e)	    {
	    params.put("createMissingValues", "no");
	}

	// Superclass params are merged last, so a key they share with the ones above overrides the
	// value set here.
	params.putAll(super.getDescriptorParams(conditionParams));

	return params;
    }

    @Override
    protected EnumSet<Constraints> getPositionConstraints(FunctionDescriptor functionDescriptor) {
	// Returns AFTER_CREATE as the only position constraint.
	return EnumSet.of(Constraints.AFTER_CREATE);
    }
}
