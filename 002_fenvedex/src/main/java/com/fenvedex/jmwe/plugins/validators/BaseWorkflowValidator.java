/*
 * Base for validator factories that adds the shared conditional-validation settings and
 * execution-log handling to the view and save steps. Viewing copies the conditional flag from the
 * descriptor args, decodes the stored script, and attaches execution logs found by correlation id.
 * Saving first lets ExecutionLogUtils migrate logs or mark them outdated through the log service.
 * It then stores the flag and the encoded script, falling back to "no" when they cannot be
 * extracted.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.ExecutionLogUtils;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.AbstractLicensedWorkflowPluginFactory;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Map;

/**
 * Class which implements our workflow validator.
 */

public  abstract class BaseWorkflowValidator extends AbstractLicensedWorkflowPluginFactory implements WorkflowPluginValidatorFactory
{
    /**
     * These names serve both as form parameter names and as descriptor argument keys.
     */
    public static final String CONDITIONAL_VALIDATION = "conditionalValidation";
    public static final String CONDITIONAL_VALIDATION_SCRIPT = "conditionalValidationScript";

    /**
     * Used by both the view step (log lookup) and the save step (log migration and outdating).
     */
    private final ExecutionLogsService executionLogsService;

    protected BaseWorkflowValidator(
            PluginLicenseManager licenseManager,
            ExecutionLogsService executionLogsService
    ) {
        super(licenseManager);
        this.executionLogsService = executionLogsService;
    }

    /**
     * Same setup as the protected constructor, except that the issue link type manager is also
     * handed to the parent factory.
     */
    public BaseWorkflowValidator(
            PluginLicenseManager licenseManager,
            IssueLinkTypeManager issueLinkTypeManager,
            ExecutionLogsService executionLogsService
    ) {
        super(licenseManager, issueLinkTypeManager);
        this.executionLogsService = executionLogsService;
    }

    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        velocityParams.put(CONDITIONAL_VALIDATION, ((ValidatorDescriptor) descriptor).getArgs().get(CONDITIONAL_VALIDATION));
        // The script is kept encoded in the descriptor, so it is decoded here for display.
        velocityParams.put(CONDITIONAL_VALIDATION_SCRIPT, Utils.decodeTemplate((String) ((ValidatorDescriptor) descriptor).getArgs().get(CONDITIONAL_VALIDATION_SCRIPT)));

        // The lookup is passed as a method reference, so ExecutionLogUtils decides when and with
        // which correlation id logs are fetched.
        ExecutionLogUtils.addVelocityParamsForView(
                velocityParams,
                descriptor,
                executionLogsService::findLogsByCorrelationId
        );

        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    @SuppressWarnings("unchecked")
    public Map getDescriptorParams(Map<String, Object> formParams) {
        Map params = super.getDescriptorParams(formParams);
        // Log migration and outdating run before the conditional settings are read, and they are
        // unaffected if that reading fails below.
        ExecutionLogUtils.handleSaveWorkflowExtension(
                formParams,
                params,
                executionLogsService::migrateLogs,
                executionLogsService::markLogsAsOutdated
        );

        // If the script extraction throws after the flag was stored, the catch overwrites the flag
        // with "no" and no script entry is saved.
        try {
            params.put(CONDITIONAL_VALIDATION, extractSingleParam(formParams, CONDITIONAL_VALIDATION));
            params.put(CONDITIONAL_VALIDATION_SCRIPT, Utils.encodeTemplate(extractSingleParam(formParams, CONDITIONAL_VALIDATION_SCRIPT)));
        } catch (IllegalArgumentException e) {
            params.put(CONDITIONAL_VALIDATION, "no");
        }

        return params;
    }
}
