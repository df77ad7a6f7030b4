/*
 * Supplies the configuration side of a workflow function whose only option of its own is
 * useTransition. The view copies that option from the descriptor args into the Velocity
 * parameters, and getDescriptorParams stores it back from the submitted form, defaulting to "no".
 * The superclass adds all other parameters. Edit builds the input parameters, then the view
 * parameters, then the superclass edit parameters.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Return the issue to its previous status
 */
public class WorkflowReturnToPreviousStatusFunction extends AbstractConditionalWorkflowFunction implements WorkflowPluginFunctionFactory {

    static final String USE_TRANSITION = "useTransition";
    private Logger log = LoggerFactory.getLogger(WorkflowReturnToPreviousStatusFunction.class);
    private final FieldCollectionsUtils fieldCollectionsUtils;


    public WorkflowReturnToPreviousStatusFunction(PluginLicenseManager licenseManager, ExecutionLogsService executionLogsService,
                                                  FieldCollectionsUtils fieldCollectionsUtils) {
        super(licenseManager, executionLogsService);
        this.fieldCollectionsUtils = fieldCollectionsUtils;
    }

    @Override
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        // Input only adds the single-user field list, so nothing here overwrites the useTransition
        // value that view puts in next.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
        super.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForInput(Map velocityParams) {
        velocityParams.put("userFields", Collections.unmodifiableList(fieldCollectionsUtils.getAllSingleUserFields()));
    }

    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        // Only a FunctionDescriptor is expected here; its args map holds the stored useTransition
        // string.
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;

        String useTransition = (String) functionDescriptor.getArgs().get(USE_TRANSITION);
        velocityParams.put(USE_TRANSITION, useTransition);


        super.getVelocityParamsForView(velocityParams, descriptor);

    }

    /**
     * Takes the supplied execution parameters, and extracts the parameters into the format we want
     * to store against this function
     *
     * @param conditionParams Request parameters containing user settings
     * @return map containing the desired contents of the map
     */
    @Override
    public Map<String, String> getDescriptorParams(Map conditionParams) {
        Map<String, String> params = new HashMap<String, String>();

        try {
            // An absent useTransition is stored as "no", so descriptors saved by this method carry
            // an explicit value.
            String useTransition = extractSingleParam(conditionParams, USE_TRANSITION);
            params.put(USE_TRANSITION, useTransition);
        } catch (IllegalArgumentException e) {
            params.put(USE_TRANSITION, "no");
        }

        // Superclass entries are merged last and replace any key they share with this map.
        params.putAll(super.getDescriptorParams(conditionParams));

        return params;
    }

    @Override
    protected EnumSet<Constraints> getPositionConstraints(FunctionDescriptor functionDescriptor) {
        // Unlike the link and property functions, this one requests AFTER_HISTORY; the descriptor
        // argument is ignored.
        return EnumSet.of(Constraints.AFTER_HISTORY);
    }


}
