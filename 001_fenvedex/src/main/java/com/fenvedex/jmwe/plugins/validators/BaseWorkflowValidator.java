/*
 * Base for licensed validator factories that carries an optional conditional-validation setting
 * between the workflow editor and the stored validator. The flag and the script are read from the
 * descriptor's args for display, with the script decoded, and are written back from form input,
 * with the script encoded through Utils.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.fenvedex.jmwe.plugins.AbstractLicensedWorkflowPluginFactory;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseWorkflowValidator extends AbstractLicensedWorkflowPluginFactory
	implements WorkflowPluginValidatorFactory {

    public static final String CONDITIONAL_VALIDATION = "conditionalValidation";

    public static final String CONDITIONAL_VALIDATION_SCRIPT = "conditionalValidationScript";


    protected BaseWorkflowValidator(ThirdPartyPluginLicenseStorageManager licenseManager) {
        super(licenseManager);
    }

    /**
     * The descriptor must be a ValidatorDescriptor or the cast throws, and the stored script is
     * decoded before it reaches the view.
     */
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        velocityParams.put(CONDITIONAL_VALIDATION, ((ValidatorDescriptor) descriptor).getArgs().get(CONDITIONAL_VALIDATION));

        velocityParams.put(CONDITIONAL_VALIDATION_SCRIPT, Utils.decodeTemplate(
                (String) ((ValidatorDescriptor) descriptor).getArgs().get(CONDITIONAL_VALIDATION_SCRIPT)));
    }

    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put(CONDITIONAL_VALIDATION, extractSingleParam(formParams, CONDITIONAL_VALIDATION));
            params.put(CONDITIONAL_VALIDATION_SCRIPT,
                       Utils.encodeTemplate(extractSingleParam(formParams, CONDITIONAL_VALIDATION_SCRIPT)));
        } catch (IllegalArgumentException e) {
            // If either extraction throws, the flag ends up "no". A missing flag is never put, and
            // a missing script overwrites a flag already stored, leaving no script entry.
            params.put(CONDITIONAL_VALIDATION, "no");
        }
        return params;
    }
}
