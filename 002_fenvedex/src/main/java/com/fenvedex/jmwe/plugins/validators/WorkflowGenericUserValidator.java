/*
 * Builds the configuration screens of a user-based validator by delegating the user settings to
 * GenericUserService and adding an error message: the view step merges the service's values with
 * the stored errorMessage, and the save step merges the service's params with the base class's.
 * getVelocityParamsForEdit calls the empty input step and then the view step.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.GenericUserService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Map;

public class WorkflowGenericUserValidator extends BaseWorkflowValidator {
    private final GenericUserService genericUserService;

    protected WorkflowGenericUserValidator(PluginLicenseManager licenseManager,
                                           GenericUserService genericUserService,
                                           ExecutionLogsService executionLogsService) {
        super(licenseManager, executionLogsService);
        this.genericUserService = genericUserService;
    }

    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForInput(Map velocityParams) {

    }

    @Override
    protected void getVelocityParamsForView(Map velocityParams, final AbstractDescriptor descriptor) {
        final ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
        final Map args = validatorDescriptor.getArgs();

        // Service values go in first, so the errorMessage entry and the base class's view params
        // are set after them.
        velocityParams.putAll(genericUserService.getVelocityParamsForView(args));

        velocityParams.put("errorMessage", (String) args.get("errorMessage"));

        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    /**
     * This gets the parameters from the form to store in the descriptor
     */
    @Override
    public Map getDescriptorParams(Map formParams) {
        final Map<String, String> params =  genericUserService.getDescriptorParams(formParams);
        // Base-class params overwrite any service param with the same key.
        params.putAll(super.getDescriptorParams(formParams));

        // Unlike the optional params of similar validators, a missing errorMessage is not caught
        // here, so extractSingleParam's IllegalArgumentException ends the save.
        params.put("errorMessage", extractSingleParam(formParams, "errorMessage"));

        return params;
    }
}
