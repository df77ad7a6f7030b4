/*
 * Configures a workflow validator that points at one stored shared validator by its numeric ID.
 * The input screen lists every shared validator from the storage service. The view screen looks up
 * the selected one by the ID stored under "shared-validator-id" and shows the "throwExceptions"
 * argument. Saving turns the form into those two descriptor arguments plus the base-class ones.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.fenvedex.jmwe.sharedextensions.models.SharedValidatorModel;
import com.fenvedex.jmwe.sharedextensions.services.SharedValidatorStorageService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowSharedValidator extends BaseWorkflowValidator {
    public static final String SHARED_VALIDATOR_ID = "shared-validator-id";
    public static final String SELECTED_SHARED_VALIDATOR = "selectedSharedValidator";
    public static final String SHARED_VALIDATORS_LIST = "sharedValidatorsList";

    private final SharedValidatorStorageService sharedValidatorStorageService;

    public WorkflowSharedValidator(PluginLicenseManager pluginLicenseManager,
                                   SharedValidatorStorageService sharedValidatorStorageService,
                                   ExecutionLogsService executionLogsService) {
        // The base constructor used here takes no link type manager.
        super(pluginLicenseManager, executionLogsService);
        this.sharedValidatorStorageService = sharedValidatorStorageService;
    }


    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForInput(Map velocityParams) {
        final List<SharedValidatorModel> sharedValidators = sharedValidatorStorageService.listAll();
        velocityParams.put(SHARED_VALIDATORS_LIST, Collections.unmodifiableList(sharedValidators));
        super.getVelocityParamsForInput(velocityParams);
    }

    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        // The stored ID is parsed as an int before lookup, so a missing or non-numeric value
        // throws NumberFormatException.
        velocityParams.put(SELECTED_SHARED_VALIDATOR, sharedValidatorStorageService.getById(getIdFromDescriptor(SHARED_VALIDATOR_ID, descriptor)));
        // Any descriptor other than a ValidatorDescriptor fails here with ClassCastException.
        velocityParams.put("throwExceptions", ((ValidatorDescriptor) descriptor).getArgs().get("throwExceptions"));
        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    public Map<String, String> getDescriptorParams(Map validatorParams) {
        final Map<String, String> params = new HashMap<>();
        // The converter writes into params, reads each key through extractSingleParam, and logs
        // any exception it reports as a warning.
        Utils.ParameterConverter parameterConverter = new Utils.ParameterConverter(
                params, k -> extractSingleParam(validatorParams, k), e -> log.warn(e.getMessage(), e));
        parameterConverter.parseParameter(SHARED_VALIDATOR_ID);
        parameterConverter.parseParameter("throwExceptions", "false");

        // Base-class entries are added last, so they replace any same-named key set above.
        params.putAll(super.getDescriptorParams(validatorParams));

        return params;
    }

    private int getIdFromDescriptor(String name, AbstractDescriptor descriptor) {
        final ValidatorDescriptor scriptedDescriptor = (ValidatorDescriptor)descriptor;
        Map<String,Object> args =scriptedDescriptor.getArgs();
        return Integer.parseInt((String) args.get(name));
    }
}
