// Stand-in for Jira's AbstractWorkflowPluginFactory (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

/** Hands the velocity parameters of the editor's three views to the three methods a factory writes. */
public abstract class AbstractWorkflowPluginFactory implements WorkflowPluginFactory {
    public static final String RESOURCE_INPUT = "input-parameters";
    public static final String RESOURCE_EDIT = "edit-parameters";
    public static final String RESOURCE_VIEW = "view";

    @Override
    public Map<String, Object> getVelocityParams(String resourceName, AbstractDescriptor descriptor) {
        Map<String, Object> params = new HashMap<>();
        if (RESOURCE_INPUT.equals(resourceName)) {
            getVelocityParamsForInput(params);
        } else if (RESOURCE_EDIT.equals(resourceName)) {
            getVelocityParamsForEdit(params, descriptor);
        } else if (RESOURCE_VIEW.equals(resourceName)) {
            getVelocityParamsForView(params, descriptor);
        }
        return params;
    }

    protected abstract void getVelocityParamsForInput(Map<String, Object> velocityParams);

    protected abstract void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    protected abstract void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    /** The one value of a form parameter; a missing parameter is an IllegalArgumentException, as callers expect. */
    protected String extractSingleParam(Map<String, ?> params, String paramName) {
        if (!params.containsKey(paramName)) {
            throw new IllegalArgumentException("Cannot find expected key '" + paramName + "' in parameters.");
        }
        Object value = params.get(paramName);
        if (value instanceof String[]) {
            String[] values = (String[]) value;
            if (values.length != 1) {
                throw new IllegalArgumentException("Expected one value for '" + paramName + "', found " + values.length);
            }
            return values[0];
        }
        return value == null ? null : value.toString();
    }
}
