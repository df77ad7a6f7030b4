/*
 * Supplies the configuration screens of a workflow post-function that names a source field, an
 * optional destination field and four yes/no options, and converts the submitted form into
 * descriptor arguments. For editing, the field lists from getVelocityParamsForInput are filled
 * first, then the saved choices from getVelocityParamsForView overlay them, and then the parent
 * adds its own. getDescriptorParams stores each option that extractSingleParam returns. It
 * defaults the flags to no and skips the two field ids with a logged warning when they are
 * missing.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowCopyFieldValueFromLinkedIssueFunction extends
		AbstractConditionalWorkflowFunction implements
		WorkflowPluginFunctionFactory {
	public static final String DEST_FIELD = "destField";
	private Logger log = LoggerFactory.getLogger(WorkflowCopyFieldValueFromLinkedIssueFunction.class);
	public static final String FIELD = "field";
	public static final String SELECTED_FIELD = "selectedField";
	public static final String FIELD_LIST = "fieldList";
	public static final String COPY_ONLY_IF_NOT_SET = "copyOnlyIfNotSet";
	/**
	 * These two keys are package-private, unlike the other keys, so only code in this package can
	 * refer to them.
	 */
	static final String APPEND_VALUES = "appendValues";
	static final String IGNORE_EMPTY_VALUE = "ignoreEmptyValue";
	private final FieldCollectionsUtils fieldCollectionsUtils;
	private final WorkflowUtils workflowUtils;

	public WorkflowCopyFieldValueFromLinkedIssueFunction(FieldCollectionsUtils fieldCollectionsUtils,
			WorkflowUtils workflowUtils,  PluginLicenseManager licenseManager, IssueLinkTypeManager issueLinkTypeManager,ExecutionLogsService executionLogsService) {
		super(licenseManager,issueLinkTypeManager, executionLogsService);
		this.fieldCollectionsUtils = fieldCollectionsUtils;
		this.workflowUtils = workflowUtils;
	}

	@Override
	protected void getVelocityParamsForEdit(Map velocityParams,
			AbstractDescriptor descriptor) {
		// Input runs first, so the selectedField read from the descriptor replaces the assignee
		// preselection meant for a new function.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
		super.getVelocityParamsForEdit(velocityParams, descriptor);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void getVelocityParamsForInput(Map velocityParams) {
		velocityParams.put("toFields", Collections.unmodifiableList(fieldCollectionsUtils.getCopyToFields()));
		velocityParams.put("fromFields", Collections.unmodifiableList(fieldCollectionsUtils.getCopyFromFields()));
		// A new function preselects the field that workflowUtils returns for the key assignee.
		velocityParams.put(SELECTED_FIELD, workflowUtils.getFieldFromKey("assignee"));	
		super.getVelocityParamsForInput(velocityParams);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void getVelocityParamsForView(Map velocityParams,
			AbstractDescriptor descriptor) {
		FunctionDescriptor functionDescriptor = null;
		if (!(descriptor instanceof FunctionDescriptor)) {
			IllegalArgumentException exp = new IllegalArgumentException(
					"Descriptor must be a FunctionDescriptor.");
			throw exp;
		}
		functionDescriptor = (FunctionDescriptor) descriptor;
		velocityParams.put(SELECTED_FIELD,workflowUtils.getFieldFromDescriptor(descriptor, FIELD));
		String destFieldId = (String) functionDescriptor.getArgs().get(DEST_FIELD);
		// isBlank treats null, empty and whitespace-only ids alike, so hasDestField is set only
		// for a real id; otherwise it is absent from the context rather than false.
		if((!StringUtils.isBlank(destFieldId))) {
			velocityParams.put(DEST_FIELD, workflowUtils.getFieldFromDescriptor(descriptor, DEST_FIELD));
			velocityParams.put("hasDestField", true);
		}
		
		velocityParams.put(COPY_ONLY_IF_NOT_SET, functionDescriptor.getArgs().get(COPY_ONLY_IF_NOT_SET));
		velocityParams.put(APPEND_VALUES, functionDescriptor.getArgs().get(APPEND_VALUES));
		velocityParams.put(IGNORE_EMPTY_VALUE, functionDescriptor.getArgs().get(IGNORE_EMPTY_VALUE));
		// createMissingValues has no constant, so this literal must match the one used in
		// getDescriptorParams.
		velocityParams.put("createMissingValues", functionDescriptor.getArgs().get("createMissingValues"));
		super.getVelocityParamsForView(velocityParams, descriptor);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, String> getDescriptorParams(Map conditionParams) {
		Map<String, String> params = new HashMap<String, String>();
		try {
			// A missing source or destination id gets no default: a warning is logged and the
			// stored args simply lack that key.
			String sourceField = extractSingleParam(conditionParams, FIELD);
			params.put(FIELD, sourceField);
		} catch (IllegalArgumentException e) {
			log.warn(e.getMessage(), e);
		}
		try {
			String toField = extractSingleParam(conditionParams, DEST_FIELD);
			params.put(DEST_FIELD, toField);
		} catch (IllegalArgumentException e) {
			log.warn(e.getMessage(), e);
		}
		try {
			params.put(COPY_ONLY_IF_NOT_SET,extractSingleParam(conditionParams, COPY_ONLY_IF_NOT_SET));
		} catch (IllegalArgumentException e) {
			// Each of the four flags falls back to no when the form lacks it, so the stored args
			// always carry all four keys.
			params.put(COPY_ONLY_IF_NOT_SET, "no");
		}
		try {
			params.put(APPEND_VALUES,extractSingleParam(conditionParams, APPEND_VALUES));
		} catch (IllegalArgumentException e) {
			params.put(APPEND_VALUES, "no");
		}
		try {
			params.put(IGNORE_EMPTY_VALUE,extractSingleParam(conditionParams, IGNORE_EMPTY_VALUE));
		} catch (IllegalArgumentException e) {
			params.put(IGNORE_EMPTY_VALUE, "no");
		}
		try {
			params.put("createMissingValues",extractSingleParam(conditionParams, "createMissingValues"));
		} catch (IllegalArgumentException e) {
			params.put("createMissingValues", "no");
		}
		// Parent parameters are merged last, so any key the parent also returns replaces the value
		// set above.
		params.putAll((Map<? extends String, ? extends String>) super.getDescriptorParams(conditionParams));
		return params;
	}

	@Override
	protected EnumSet<Constraints> getPositionConstraints(FunctionDescriptor functionDescriptor) {
		// Declares two placement constraints, AFTER_CREATE and BEFORE_HISTORY, where the comment
		// function declares only AFTER_CREATE.
		return EnumSet.of(AbstractWorkflowFunction.Constraints.AFTER_CREATE, AbstractWorkflowFunction.Constraints.BEFORE_HISTORY);
	}
}
