package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.ExecutionLogUtils;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.AbstractLicensedWorkflowPluginFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Map;

/**
 * Base of the condition factories (the twin of BaseWorkflowValidator): the view shows the condition's execution
 * logs, and saving the condition keeps its logs under its (new) correlation id.
 */
public abstract class BaseWorkflowCondition extends AbstractLicensedWorkflowPluginFactory implements WorkflowPluginConditionFactory {
    private final ExecutionLogsService executionLogsService;

    protected BaseWorkflowCondition(PluginLicenseManager licenseManager, ExecutionLogsService executionLogsService) {
        super(licenseManager);
        this.executionLogsService = executionLogsService;
    }

    protected BaseWorkflowCondition(PluginLicenseManager licenseManager, IssueLinkTypeManager issueLinkTypeManager,
                                    ExecutionLogsService executionLogsService) {
        super(licenseManager, issueLinkTypeManager);
        this.executionLogsService = executionLogsService;
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        ExecutionLogUtils.addVelocityParamsForView(velocityParams, descriptor, executionLogsService::findLogsByCorrelationId);
        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map getDescriptorParams(Map<String, Object> formParams) {
        Map params = super.getDescriptorParams(formParams);
        ExecutionLogUtils.handleSaveWorkflowExtension(formParams, params, executionLogsService::migrateLogs,
                executionLogsService::markLogsAsOutdated);
        return params;
    }
}
