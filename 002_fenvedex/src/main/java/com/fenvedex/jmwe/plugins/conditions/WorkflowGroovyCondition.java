/*
 * Configures a workflow condition defined by a Groovy expression and an optional description.
 * Saving encodes the expression with Utils.encodeTemplate before storing it in the descriptor
 * arguments. Viewing and editing decode it with Utils.decodeTemplate, so the two calls must stay
 * matched. Edit screens combine the base edit values with the values from the view step.
 */
package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.HashMap;
import java.util.Map;

public class WorkflowGroovyCondition extends BaseWorkflowCondition{

    /**
     * Serves as both the form field name and the descriptor argument key, so renaming it leaves
     * previously stored expressions unread.
     */
    static final String GROOVY_EXPRESSION = "groovyExpression";

    protected WorkflowGroovyCondition(PluginLicenseManager licenseManager, ExecutionLogsService executionLogsService) {
        super(licenseManager, executionLogsService);
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForEdit(velocityParams, descriptor);
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForView(velocityParams, descriptor);
        ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
        Map<String, String> args = conditionDescriptor.getArgs();
        // The stored value is encoded, so it is decoded here before it reaches the template.
        velocityParams.put(GROOVY_EXPRESSION, Utils.decodeTemplate(args.get(GROOVY_EXPRESSION)));
        velocityParams.put("scriptDescription", args.get("scriptDescription"));
    }

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> formParams) {
        Map<String, String> params = new HashMap<String, String>();
        // This read is not inside a try, so a failure reading the expression propagates out of
        // getDescriptorParams.
        params.put(GROOVY_EXPRESSION, Utils.encodeTemplate(extractSingleParam(formParams, GROOVY_EXPRESSION)));
        try {
            // The description is optional: on IllegalArgumentException it is left out of the map
            // rather than stored as empty.
            String scriptDescription = extractSingleParam(formParams, "scriptDescription");
            params.put("scriptDescription", scriptDescription);
        } catch (IllegalArgumentException e) {
        }
        // Base-class parameters go in last and override any matching keys.
        params.putAll(super.getDescriptorParams(formParams));
        return params;
    }
}
