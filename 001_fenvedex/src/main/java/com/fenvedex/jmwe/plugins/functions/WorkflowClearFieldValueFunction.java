/*
 * Configuration side of a workflow post-function that takes a comma-separated list of field keys.
 * It turns the stored keys into readable names for the view and edit screens, and packs submitted
 * form input back into descriptor arguments. Edit fills input values, then view values, then the
 * parent's edit values, all into one shared map. The parent class also adds its own arguments and
 * display values.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowClearFieldValueFunction extends AbstractConditionalWorkflowFunction implements WorkflowPluginFunctionFactory {

    /**
     * FIELDS is the stored descriptor argument holding the raw keys; FIELD_NAMES is a display-only
     * template value built from it.
     */
    public static final String FIELD_NAMES = "fieldNames";
    public static final String FIELDS = "fields";
    private Logger log = LoggerFactory.getLogger(WorkflowClearFieldValueFunction.class);

    private final WorkflowUtils workflowUtils;


    public WorkflowClearFieldValueFunction(WorkflowUtils workflowUtils,
                                                          ThirdPartyPluginLicenseStorageManager licenseManager) {
        super(licenseManager);
        this.workflowUtils = workflowUtils;

    }

    @Override
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor)
    {
        // Input runs before view, and view before the parent, so for any shared key the later
        // value is the one the template sees.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
        super.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    /**
     * This function adds no extra values for the input screen.
     */
    protected void getVelocityParamsForInput(Map velocityParams)
    {
    }

    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor)
    {
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        String fields = (String) functionDescriptor.getArgs().get(FIELDS);
        velocityParams.put(FIELDS, fields);
        if ( fields != null ) {
            StringBuilder sb = new StringBuilder();
            boolean bFirst = true;
            // Keys are not trimmed, so "a, b" looks up " b". Example: a resolvable key followed by
            // "xyz" renders as "<its name>, Invalid field (xyz)".
            for (String fieldKey : fields.split(",")) {
                if ( bFirst ) {
                    bFirst = false;
                } else {
                    sb.append(", ");
                }
                // A lookup that throws is shown the same way as a null result, so one bad key does
                // not stop the rest of the list from rendering.
                try {
                    Field f = workflowUtils.getFieldFromKey(fieldKey);

                    if ( f == null ) {
                        sb.append("Invalid field (" + fieldKey + ")");
                    } else {
                        sb.append(f.getName());
                    }
                }catch(Exception e) {
                    sb.append("Invalid field (" + fieldKey + ")");
                }
            }
            velocityParams.put(FIELD_NAMES, sb.toString());
        }else {
            velocityParams.put(FIELD_NAMES, "No field specified");
        }

        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    public Map<String, String> getDescriptorParams(Map conditionParams)
    {
        Map<String, String> params = new HashMap<String, String>();
        try {
            // If the form lacks a single fields value, the argument is left out and the failure is
            // only logged.
            String sourceField = extractSingleParam(conditionParams, FIELDS);
            params.put(FIELDS, sourceField);
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage(), e);
        }

        // The parent's parameters are merged last and replace any equal key.
        params.putAll(super.getDescriptorParams(conditionParams));
        return params;
    }

    @Override
    protected EnumSet<Constraints> getPositionConstraints()
    {
        return EnumSet.of(Constraints.BEFORE_CREATE,Constraints.BEFORE_HISTORY);
    }
}
