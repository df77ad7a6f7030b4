/*
 * Configures a workflow condition that points at one stored shared condition, chosen by integer
 * id, and supplies the Velocity parameters for its input, view and edit screens. The input screen
 * gets the list of every shared condition from SharedConditionStorageService. The view screen gets
 * the one whose id is saved in the descriptor args. Edit does both, so the form can show the list
 * with the current choice. getDescriptorParams turns submitted form values into the string args
 * saved on the descriptor.
 */
package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.actions.services.ActionManager;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.fenvedex.jmwe.sharedextensions.models.SharedConditionModel;
import com.fenvedex.jmwe.sharedextensions.services.SharedConditionStorageService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowSharedCondition extends BaseWorkflowCondition {

    /**
     * Key for the selected shared condition's id, used both when reading form values and when
     * reading descriptor args.
     */
    public static final String SHARED_CONDITION_ID = "shared-condition-id";
    public static final String SELECTED_SHARED_CONDITION = "selectedSharedCondition";

    private final SharedConditionStorageService sharedConditionStorageService;

    public static final String SHARED_CONDITIONS_LIST = "sharedConditionsList";

    public WorkflowSharedCondition(final PluginLicenseManager licenseManager, SharedConditionStorageService sharedConditionStorageService, ActionManager actionManager, ExecutionLogsService executionLogsService) {
        super(licenseManager, executionLogsService);
        this.sharedConditionStorageService = sharedConditionStorageService;
    }

    @Override
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams,descriptor);
    }

    @Override
    protected void getVelocityParamsForInput(Map velocityParams) {
        final List<SharedConditionModel> sharedConditions = sharedConditionStorageService.listAll();
        // The template gets a read-only view of the list, so it cannot change the list it was
        // given.
        velocityParams.put(SHARED_CONDITIONS_LIST, Collections.unmodifiableList(sharedConditions));
        super.getVelocityParamsForInput(velocityParams);
    }

    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        // The descriptor stores the id as a string; it is parsed to an int before the storage
        // lookup.
        velocityParams.put(SELECTED_SHARED_CONDITION, sharedConditionStorageService.getById(getIdFromDescriptor(SHARED_CONDITION_ID,descriptor)));
        velocityParams.put("throwExceptions", ((ConditionDescriptor) descriptor).getArgs().get("throwExceptions"));
        super.getVelocityParamsForView(velocityParams,descriptor);
    }


    @Override
    public Map<String, String> getDescriptorParams(Map conditionParams) {
        Map<String, String> params = new HashMap<>();
        // Form values are read through extractSingleParam, and any conversion error is logged at
        // warn level and not rethrown.
        Utils.ParameterConverter parameterConverter = new Utils.ParameterConverter(params, key -> extractSingleParam(conditionParams, key), e -> log.warn(e.getMessage(), e));
        parameterConverter.parseParameter(SHARED_CONDITION_ID);
        // When the form omits throwExceptions, it is saved as "false".
        parameterConverter.parseParameter("throwExceptions", "false");
        // The superclass params are added last, so any key they share with the two above takes the
        // superclass value.
        params.putAll(super.getDescriptorParams(conditionParams));
        return params;
    }

    /**
     * The named arg must hold a decimal integer string; a missing or non-numeric value makes
     * Integer.parseInt throw NumberFormatException.
     */
    private int getIdFromDescriptor(String name, AbstractDescriptor descriptor) {
        ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
        final Map<String, Object> args = conditionDescriptor.getArgs();
        return Integer.parseInt((String) args.get(name));
    }


}
