/*
 * Builds the configuration screen parameters and stored arguments for a workflow function that
 * holds a Groovy expression and an optional run-as user. Editing calls the empty input step and
 * then the view step, which decodes the stored expression for display. When saving, the expression
 * is encoded, and both values are added on top of the base class's parameters.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.EnumSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowUnlinkIssuesFunction extends AbstractWorkflowFunction implements WorkflowPluginFunctionFactory {

    private Logger log = LoggerFactory.getLogger(WorkflowUnlinkIssuesFunction.class);

    public WorkflowUnlinkIssuesFunction(ThirdPartyPluginLicenseStorageManager licenseManager) {
        super(licenseManager);
    }

    @Override
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    protected void getVelocityParamsForInput(Map velocityParams) {
    }

    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        // The cast is unchecked, so a descriptor that is not a FunctionDescriptor causes a
        // ClassCastException.
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        velocityParams.put("groovyExpression", Utils.decodeTemplate((String) functionDescriptor.getArgs().get("groovyExpression")));
        velocityParams.put("runAsUser", functionDescriptor.getArgs().get("runAsUser"));
        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    public Map<String, String> getDescriptorParams(Map velocityParams) {
        // The result starts from the base class's map, so the entries below override base values
        // with the same key. This is the opposite order from the base-last merge used by the
        // parent-issue function.
        Map<String, String> params = (Map<String, String>) super.getDescriptorParams(velocityParams);
        try {
            // A missing expression is logged and left out, so the base map is still returned.
            String groovyExpression = extractSingleParam(velocityParams, "groovyExpression");
            groovyExpression = Utils.encodeTemplate(groovyExpression);
            params.put("groovyExpression", groovyExpression);
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage(), e);
        }
        try {
            params.put("runAsUser", extractSingleParam(velocityParams, "runAsUser"));
        } catch (IllegalArgumentException e) {
            // runAsUser is optional
        }
        return params;
    }

    @Override
    protected EnumSet<Constraints> getPositionConstraints() {
        // The only constraint is placement after issue creation.
        return EnumSet.of(Constraints.AFTER_CREATE);
    }

}
