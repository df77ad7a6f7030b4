/*
 * Configures a workflow condition whose settings are handled by the injected GenericUserService,
 * which turns form values into descriptor arguments on save and stored arguments back into
 * template values for display. The base class's own parameters are layered on in both directions.
 * Edit screens are built by running the base edit step, then the empty input step, then the view
 * step.
 */
package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.GenericUserService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.Map;

public class WorkflowGenericUserCondition extends BaseWorkflowCondition implements WorkflowPluginConditionFactory{

    private final GenericUserService genericUserService;

    protected WorkflowGenericUserCondition(PluginLicenseManager licenseManager, GenericUserService genericUserService, ExecutionLogsService executionLogsService) {
        super(licenseManager, executionLogsService);
        this.genericUserService = genericUserService;
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForEdit(velocityParams, descriptor);
        // The input step adds nothing, so edit values come only from the base class and from the
        // stored arguments read by the view step.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForInput(Map velocityParams) {
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForView(velocityParams, descriptor);
        ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
        Map<String, String> args = conditionDescriptor.getArgs();
        // The service maps the raw descriptor arguments to template values, and any key it returns
        // replaces a value the base class already put.
        velocityParams.putAll(genericUserService.getVelocityParamsForView(args));
    }

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> formParams) {
        Map<String, String> params = genericUserService.getDescriptorParams(formParams);
        // Base-class parameters are added last, so they win any key clash with the service's
        // values; the map the service returns must be mutable for this putAll.
        params.putAll(super.getDescriptorParams(formParams));
        return params;
    }
}
