/*
 * Supplies the form data for a workflow post-function and turns submitted form values back into
 * descriptor arguments. The input form gets the list of single-user fields. The view form gets the
 * stored Groovy expression, decoded from the descriptor args. The edit form combines both. Saving
 * encodes the submitted expression before storing it, and the function is limited to positions
 * after issue creation.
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
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which implements our workflow function.
 */

public class WorkflowUnlinkIssuesFunction extends AbstractWorkflowFunction implements WorkflowPluginFunctionFactory
{
    /**
     * Used only to record a warning when the expression cannot be read from the submitted form.
     */
    private Logger log = LoggerFactory.getLogger(WorkflowUnlinkIssuesFunction.class);
    private final FieldCollectionsUtils fieldCollectionsUtils;

    public WorkflowUnlinkIssuesFunction(
            PluginLicenseManager licenseManager,
            ExecutionLogsService executionLogsService,
            FieldCollectionsUtils fieldCollectionsUtils
    ) {
        super(licenseManager, executionLogsService);
        this.fieldCollectionsUtils = fieldCollectionsUtils;
    }

    @Override
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        // Input params are added before view params, so the edit form gets both the field list and
        // the current expression.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForInput(Map velocityParams) {
        // The field list is exposed to the template as a read-only view.
        velocityParams.put("userFields", Collections.unmodifiableList(fieldCollectionsUtils.getAllSingleUserFields()));
    }

    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        final FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;

        // The argument is stored in encoded form, so it is decoded before display; the parent's
        // view params are added afterwards.
        velocityParams.put("groovyExpression", Utils.decodeTemplate((String) functionDescriptor.getArgs().get("groovyExpression")));
        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    public Map<String, String> getDescriptorParams(Map velocityParams) {
        Map<String, String> params = (Map<String, String>) super.getDescriptorParams(velocityParams);

        try {
            // If extraction or encoding throws IllegalArgumentException, only a warning is logged
            // and the params are returned without a groovyExpression entry.
            final String groovyExpression = Utils.encodeTemplate(extractSingleParam(velocityParams, "groovyExpression"));
            params.put("groovyExpression", groovyExpression);
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage(), e);
        }

        return params;
    }

    @Override
    protected EnumSet<Constraints> getPositionConstraints(final FunctionDescriptor functionDescriptor) {
        // The constraint is the same for every descriptor; the argument is not consulted.
        return EnumSet.of(Constraints.AFTER_CREATE);
    }
}
