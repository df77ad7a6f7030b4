/*
 * Configuration for a workflow function that stores an entity, a property name, a value, a value
 * type and two yes/no options as descriptor args. The input screen offers the defaults "issue" for
 * the entity and "template" for the value type. Edit layers input, then view, then superclass
 * parameters, so the stored args replace those defaults. getDescriptorParams reads each submitted
 * field separately and either applies a default or leaves the key out when extraction fails. The
 * value is saved through Utils.encodeTemplate and read back through Utils.decodeTemplate, and
 * superclass parameters are merged last.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set the entity property value
 */
public class WorkflowSetEntityPropertyValueFunction extends AbstractConditionalWorkflowFunction implements WorkflowPluginFunctionFactory {

    /**
     * These names key both the descriptor args and the Velocity parameters, so descriptors saved
     * under an old name would no longer be read after a rename.
     */
    public static final String VALUE = "value";
    private Logger log = LoggerFactory.getLogger(WorkflowSetEntityPropertyValueFunction.class);
    public static final String ENTITY = "entity";
    public static final String VALUE_TYPE = "valueType";
    public static final String PROPERTY_NAME = "propertyName";
    public static final String COPY_ONLY_IF_NOT_SET = "copyOnlyIfNotSet";
    static final String IGNORE_EMPTY_VALUE = "ignoreEmptyValue";

    public WorkflowSetEntityPropertyValueFunction(PluginLicenseManager licenseManager, ExecutionLogsService executionLogsService) {
        super(licenseManager, executionLogsService);
    }


    @Override
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        // For example, the input default entity "issue" is replaced by the stored entity argument,
        // even when that argument is absent and Map.get yields null.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
        super.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForInput(Map velocityParams) {
        // These match the fallbacks that getDescriptorParams applies when these fields are not
        // submitted.
        velocityParams.put(VALUE_TYPE, "template");
        velocityParams.put(ENTITY, "issue");
    }

    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        // Other descriptor types are rejected before any argument is read.
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }

        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;

        velocityParams.put(ENTITY, functionDescriptor.getArgs().get(ENTITY));
        velocityParams.put(COPY_ONLY_IF_NOT_SET, functionDescriptor.getArgs().get(COPY_ONLY_IF_NOT_SET));

        String valueType = (String) functionDescriptor.getArgs().get(VALUE_TYPE);
        velocityParams.put(VALUE_TYPE, valueType);
        // The stored value is decoded here because getDescriptorParams encodes it with
        // Utils.encodeTemplate.
        velocityParams.put(VALUE, Utils.decodeTemplate((String) functionDescriptor.getArgs().get(VALUE)));
        velocityParams.put(PROPERTY_NAME, functionDescriptor.getArgs().get(PROPERTY_NAME));
        velocityParams.put(IGNORE_EMPTY_VALUE, functionDescriptor.getArgs().get(IGNORE_EMPTY_VALUE));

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
            String sourceField = extractSingleParam(conditionParams, ENTITY);
            params.put(ENTITY, sourceField);
        } catch (IllegalArgumentException e) {
            // A missing entity is logged and stored as "issue", matching the input default.
            log.warn(e.getMessage(), e);
            params.put(ENTITY, "issue");
        }

        try {
            params.put(COPY_ONLY_IF_NOT_SET, extractSingleParam(conditionParams, COPY_ONLY_IF_NOT_SET));
        } catch (IllegalArgumentException e) {
            // copyOnlyIfNotSet, like ignoreEmptyValue below, is stored as "no" when it is not
            // submitted.
            params.put(COPY_ONLY_IF_NOT_SET, "no");
        }

        try {
            params.put(VALUE_TYPE, extractSingleParam(conditionParams, VALUE_TYPE));
        } catch (IllegalArgumentException e) {
            params.put(VALUE_TYPE, "template");
        }

        try {
            params.put(VALUE, Utils.encodeTemplate(extractSingleParam(conditionParams, VALUE)));
        } catch (IllegalArgumentException e) {
            // A missing value is logged and left out of the args, so the view later passes null to
            // Utils.decodeTemplate.
            log.warn(e.getMessage(), e);
        }

        try {
            params.put(IGNORE_EMPTY_VALUE, extractSingleParam(conditionParams, IGNORE_EMPTY_VALUE));
        } catch (IllegalArgumentException e) {
            params.put(IGNORE_EMPTY_VALUE, "no");
        }


        // A missing property name is left out of the args without logging.
        try {
            params.put(PROPERTY_NAME, extractSingleParam(conditionParams, PROPERTY_NAME));
        } catch (IllegalArgumentException e) {

        }

        // Superclass keys go in last and win over any key of the same name set here.
        params.putAll(super.getDescriptorParams(conditionParams));
        return params;
    }

    @Override
    protected EnumSet<Constraints> getPositionConstraints(FunctionDescriptor functionDescriptor) {
        // Requests AFTER_CREATE regardless of the descriptor passed in.
        return EnumSet.of(Constraints.AFTER_CREATE);
    }

}
