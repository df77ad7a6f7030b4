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
 * Configuration factory for a post-function that deletes the issue. Its only option is whether to
 * send a notification.
 */
public class WorkflowDeleteIssueFunction
    extends AbstractConditionalWorkflowFunction implements WorkflowPluginFunctionFactory
{
    public static final String SEND_NOTIF = "sendNotification";
    private Logger log = LoggerFactory.getLogger(WorkflowDeleteIssueFunction.class);

    public WorkflowDeleteIssueFunction(
        final PluginLicenseManager licenseManager,
        final ExecutionLogsService executionLogsService)
    {
        super(licenseManager, executionLogsService);
    }

    /**
     * Allow sub-classes or implementers of WorkflowDeleteIssueFunction to add
     * parameters to the map used by the velocity template. This method only adds
     * parameters needed by input.vm and edit.vm.
     *
     * @param velocityParams the map that will be used to render the velocity
     *            template.
     */
    @Override
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor)
    {
        // Order matters: stored values from view replace the input defaults, and the base class
        // edit parameters are applied last.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
        super.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    /**
     * Allow sub-classes or implementers of WorkflowDeleteIssueFunction to add
     * parameters to the map used by the velocity template. This method only adds
     * parameters needed by input.vm.
     *
     * @param velocityParams the map that will be used to render the velocity
     *            template.
     */
    @Override
    protected void getVelocityParamsForInput(Map velocityParams)
    {
        super.getVelocityParamsForInput(velocityParams);
    }

    /**
     * Allow sub-classes or implementers of WorkflowDeleteIssueFunction to add
     * parameters to the map used by the velocity template. This method only adds
     * parameters needed by view.vm.
     *
     * @param velocityParams the map that will be used to render the velocity
     *            template.
     */
    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor)
    {
        FunctionDescriptor functionDescriptor = null;
        if (!(descriptor instanceof FunctionDescriptor))
        {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }

        functionDescriptor = (FunctionDescriptor) descriptor;
        // The key must match SEND_NOTIF. The stored value is passed through unchanged and may be
        // null when it was never saved.
        velocityParams.put("sendNotification", functionDescriptor.getArgs().get("sendNotification"));
        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    /**
     * Creates a Map of initialization params for velocity templates.
     *
     * @param conditionParams the map that will be used to render the velocity
     *            template.
     */
    @Override
    public Map<String, String> getDescriptorParams(Map conditionParams)
    {
        Map<String, String> params = new HashMap<>();
        try
        {
        	// A missing or invalid value is stored as "no", so no notification is sent.
        	params.put(SEND_NOTIF, extractSingleParam(conditionParams, SEND_NOTIF));
        }
        catch (IllegalArgumentException e)
        {
            params.put(SEND_NOTIF, "no");
        }
        // Base class entries replace any key of the same name set above.
        params.putAll((Map<? extends String, ? extends String>) super.getDescriptorParams(conditionParams));
        return params;
    }

    @Override
    protected EnumSet<AbstractWorkflowFunction.Constraints> getPositionConstraints(FunctionDescriptor functionDescriptor)
    {
    	// The function may only be placed after the step that creates the issue.
    	return EnumSet.of(AbstractWorkflowFunction.Constraints.AFTER_CREATE);
    }
}
