/*
 * Builds the configuration screens and the saved arguments for a workflow post-function that
 * copies a field value to linked issues. For editing, the Velocity context gets the input choices
 * (copyable fields, issue link types, a LinkUtil helper) and then the current values read from the
 * function descriptor's args. The view path also turns the stored "direction:linkTypeId" string
 * into a readable link name. getDescriptorParams turns submitted form values back into descriptor
 * args, filling "no" for missing flags, then merges in the superclass params.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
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

public class WorkflowCopyFieldValueToLinkedIssuesFunction extends AbstractConditionalWorkflowFunction implements WorkflowPluginFunctionFactory
{
    private static final String LINK_TYPE_NAME = "linkTypeName";
    private Logger log = LoggerFactory.getLogger(WorkflowCopyFieldValueToLinkedIssuesFunction.class);
    public static final String FIELD = "field";
    public static final String SELECTED_FIELD = "selectedField";
    public static final String FIELD_LIST = "fieldList";
    private static final String LINK_TYPES_LIST = "linkTypeList";
    public static final String COPY_ONLY_IF_NOT_SET = "copyOnlyIfNotSet";
    static final String SELECTED_LINK_TYPE = "selectedLinkType";
    static final String APPEND_VALUES = "appendValues";
    static final String IGNORE_EMPTY_VALUE = "ignoreEmptyValue";

    private final FieldCollectionsUtils fieldCollectionsUtils;
    private final WorkflowUtils workflowUtils;
    private final IssueLinkTypeManager issueLinkTypeManager;

    public WorkflowCopyFieldValueToLinkedIssuesFunction(FieldCollectionsUtils fieldCollectionsUtils,
	    WorkflowUtils workflowUtils,
	    ThirdPartyPluginLicenseStorageManager licenseManager,
	    IssueLinkTypeManager issueLinkTypeManager) {
	super(licenseManager);
	this.fieldCollectionsUtils = fieldCollectionsUtils;
	this.workflowUtils = workflowUtils;
	this.issueLinkTypeManager = issueLinkTypeManager;
    }

    @Override
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor)
    {
	// Input choices go in first and current values second, with the superclass call last so it can
	// add or replace any entry set here.
	getVelocityParamsForInput(velocityParams);
	getVelocityParamsForView(velocityParams, descriptor);
	super.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    protected void getVelocityParamsForInput(Map velocityParams)
    {
	// The list is wrapped read-only before it goes into the template context.
	List<Field> fields = fieldCollectionsUtils.getCopyToFields();
	velocityParams.put(FIELD_LIST, Collections.unmodifiableList(fields));

	velocityParams.put(
		LINK_TYPES_LIST,
		com.fenvedex.groovy.LinkUtil.getIssueLinkTypes(issueLinkTypeManager));

	velocityParams.put("linkUtil", new com.fenvedex.jmwe.plugins.functions.LinkUtil());
    }

    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor)
    {
	velocityParams.put(SELECTED_FIELD,
		workflowUtils.getFieldFromDescriptor(descriptor, FIELD));

	FunctionDescriptor functionDescriptor;
	// Only a FunctionDescriptor carries the args map read below, so any other descriptor type
	// stops here.
	if (!(descriptor instanceof FunctionDescriptor))
	{
	    throw new IllegalArgumentException(
		    "Descriptor must be a FunctionDescriptor.");
	}

	functionDescriptor = (FunctionDescriptor) descriptor;

	velocityParams.put(COPY_ONLY_IF_NOT_SET,
		functionDescriptor.getArgs().get(COPY_ONLY_IF_NOT_SET));

	// This is null or blank when no link type has been chosen, and the blank check below then
	// skips the lookup and leaves LINK_TYPE_NAME unset.
	String selectedLinkType = (String) functionDescriptor.getArgs().get(SELECTED_LINK_TYPE);

	velocityParams.put(SELECTED_LINK_TYPE, selectedLinkType);
	velocityParams.put(APPEND_VALUES,
		functionDescriptor.getArgs().get(APPEND_VALUES));
	velocityParams.put(IGNORE_EMPTY_VALUE,
		functionDescriptor.getArgs().get(IGNORE_EMPTY_VALUE));
	velocityParams.put("runAsUser", functionDescriptor.getArgs().get("runAsUser"));
	velocityParams.put("createMissingValues", functionDescriptor.getArgs().get("createMissingValues"));
	// selectedLinkType has the form "direction:linkTypeId"
	if (!StringUtils.isBlank(selectedLinkType)) {
	    // For "inward:10000" the prefix gives true and the id is 10000; any other prefix, such as
	    // "outward", gives false.
	    boolean isInwardLink = selectedLinkType.split(":")[0].equalsIgnoreCase("inward");

	    try {

		// A value with no colon part throws ArrayIndexOutOfBoundsException and a non-numeric id
		// throws NumberFormatException; both are caught below and give the invalid-link-type
		// label.
		Long linkTypeId = new Long(Long.parseLong(selectedLinkType.split(":")[1]));

		IssueLinkType issueLinkType = com.fenvedex.groovy.LinkUtil.getIssueLinkType(
			issueLinkTypeManager,
			linkTypeId);
		// An id that parses but matches no existing link type gets the same HTML label as a
		// malformed value.
		if (issueLinkType == null) {
		    velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
		}
		else {
		    // The result of fixDirection, not the parsed prefix, picks the label and rebuilds
		    // SELECTED_LINK_TYPE, replacing the raw value put earlier.
		    isInwardLink = com.fenvedex.groovy.LinkUtil.fixDirection(issueLinkType, isInwardLink);
		    velocityParams.put(LINK_TYPE_NAME,
			    isInwardLink
				    ? issueLinkType.getInward()
				    : issueLinkType.getOutward());
		    velocityParams.put(
			    SELECTED_LINK_TYPE,
			    (isInwardLink
				    ? "inward"
				    : "outward") + ":" + issueLinkType.getId());
		}
	    }
	    catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
		velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
	    }
	}

	velocityParams.put("linkUtil", new com.fenvedex.jmwe.plugins.functions.LinkUtil());

	super.getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    public Map<String, String> getDescriptorParams(Map conditionParams)
    {
	// Each argument is extracted in its own try block, so one that fails does not stop the rest. A
	// missing field or link type is logged and left out, a missing flag defaults to "no", and a
	// missing runAsUser is simply omitted.
	Map<String, String> params = new HashMap<String, String>();
	try
	{
	    String sourceField = extractSingleParam(conditionParams, FIELD);
	    params.put(FIELD, sourceField);
	}
	catch (IllegalArgumentException e)
	{
	    log.warn(e.getMessage(), e);
	}

	try
	{
	    params.put(COPY_ONLY_IF_NOT_SET,
		    extractSingleParam(conditionParams, COPY_ONLY_IF_NOT_SET));
	}
	catch (IllegalArgumentException e)
	{
	    params.put(COPY_ONLY_IF_NOT_SET, "no");
	}

	try
	{
	    params.put(SELECTED_LINK_TYPE,
		    extractSingleParam(conditionParams, SELECTED_LINK_TYPE));
	}
	catch (IllegalArgumentException e)
	{
	    log.warn(e.getMessage(), e);
	}

	try
	{
	    params.put(APPEND_VALUES,
		    extractSingleParam(conditionParams, APPEND_VALUES));
	}
	catch (IllegalArgumentException e)
	{
	    params.put(APPEND_VALUES, "no");
	}
	
	try
	{
	    params.put(IGNORE_EMPTY_VALUE,
		    extractSingleParam(conditionParams, IGNORE_EMPTY_VALUE));
	}
	catch (IllegalArgumentException e)
	{
	    params.put(IGNORE_EMPTY_VALUE, "no");
	}
	try
	{
	    params.put("runAsUser",
		    extractSingleParam(conditionParams, "runAsUser"));
	}
	catch (IllegalArgumentException e)
	{
	}
	try
	{
	    params.put("createMissingValues",
		    extractSingleParam(conditionParams, "createMissingValues"));
	}
	catch (IllegalArgumentException e)
	{
	    params.put("createMissingValues", "no");
	}

	// Superclass params are added last, so any key they share with the ones above replaces the
	// value set here.
	params.putAll(super.getDescriptorParams(conditionParams));

	return params;
    }

    @Override
    protected EnumSet<Constraints> getPositionConstraints(FunctionDescriptor functionDescriptor)
    {
	// Returns AFTER_CREATE as the only position constraint.
	return EnumSet.of(Constraints.AFTER_CREATE);
    }

}
