/*
 * Supplies the configuration screens and stored arguments for a workflow function that clears
 * chosen fields on linked issues. getDescriptorParams saves the comma-separated field keys under
 * FIELDS, and getVelocityParamsForView resolves them back to names for display.
 * getVelocityParamsForInput offers the single-user fields. The edit screen combines input and view
 * data before the superclass, which also receives the issue link type manager, adds its own
 * values.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Clears the values of the selected fields of linked issues during transition of workflow
 */
public class WorkflowClearFieldValueOfLinkedIssuesFunction extends AbstractConditionalWorkflowFunction implements WorkflowPluginFunctionFactory {
	public static final String FIELD_NAMES = "fieldNames";
    public static final String FIELDS        = "fields";

    private final WorkflowUtils workflowUtils;
    /**
     * Source of the single-user field list offered on the input screen.
     */
    private final FieldCollectionsUtils fieldCollectionsUtils;

    public WorkflowClearFieldValueOfLinkedIssuesFunction(WorkflowUtils workflowUtils, PluginLicenseManager licenseManager, IssueLinkTypeManager issueLinkTypeManager, FieldCollectionsUtils fieldCollectionsUtils, ExecutionLogsService executionLogsService) {
        super(licenseManager, issueLinkTypeManager, executionLogsService);
        this.workflowUtils = workflowUtils;
        this.fieldCollectionsUtils = fieldCollectionsUtils;
    }

    @SuppressWarnings({"unchecked" })
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor)
    {
        // Input runs before view, so view values replace input values under the same key; the
        // superclass runs last.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
        super.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    @SuppressWarnings({"unchecked" })
    protected void getVelocityParamsForInput(Map velocityParams)
    {
        // The list is wrapped as unmodifiable so the template cannot alter it; the superclass then
        // adds its own input values after this one.
        velocityParams.put("userFields", Collections.unmodifiableList(fieldCollectionsUtils.getAllSingleUserFields()));

        super.getVelocityParamsForInput(velocityParams);
    }

    @SuppressWarnings({"unchecked" })
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor)
    {
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;

        String fields = (String) functionDescriptor.getArgs().get(FIELDS);
        velocityParams.put(FIELDS, fields);
        if (fields != null) {
            StringBuilder sb = new StringBuilder();
            boolean bFirst = true;
            // Keys are split on commas and joined with ", "; a key for which getFieldFromKey
            // returns null is shown as "Invalid field (key)", so "a,b" with b unknown gives "<name
            // of a>, Invalid field (b)".
            for( String fieldKey : fields.split(",")) {
                if(bFirst) { bFirst = false; }
                else { sb.append(", "); }
                Field f = workflowUtils.getFieldFromKey(fieldKey);
                if(f == null) { sb.append("Invalid field (" + fieldKey + ")"); }
                else { sb.append(f.getName()); }
            }
            velocityParams.put(FIELD_NAMES, sb.toString());
        }
        else {
            // With no stored FIELDS argument, the view shows a fixed placeholder instead of names.
            velocityParams.put(FIELD_NAMES, "No field specified");
        }

        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    @SuppressWarnings({"unchecked" })
    public Map<String, String> getDescriptorParams(Map conditionParams) {
        Map<String, String> params = new HashMap<>();

        try {
            // A missing or rejected value is only logged, which leaves FIELDS out of the saved
            // arguments.
            String sourceField = extractSingleParam(conditionParams, FIELDS);
            params.put(FIELDS, sourceField);
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage(), e);
        }

        // Superclass parameters are added last and replace any entry with the same key.
        params.putAll((Map<? extends String, ? extends String>) super.getDescriptorParams(conditionParams));
        return params;
    }
}
