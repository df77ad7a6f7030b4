package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.functions.LinkUtil;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * JIM validator : check whether this issue has the specified number of issues
 * linked with a given link type.
 */
public class WorkflowIssueLinkingValidator extends BaseWorkflowValidator {
    /**
     * java.lang.String. The error message to be displayed in case the issue
     * does not have the required number of linked issues.
     */
    public static final String ERROR_MESSAGE = "errorMessage";

    private static final String LINK_TYPE_NAME = "linkTypeName";
    private static final String LINK_TYPES_LIST = "linkTypeList";

    static final String SELECTED_LINK_TYPE = "selectedLinkType";

    static final String INWARD = "inward";
    /**
     * java.lang.Integer. The minimum number of issues of the specified link
     * type that must be linked with the issue. Default is 1.
     */
    public static final String MIN_LINKED_ISSUES = "minLinkedIssues";

    /**
     * java.lang.Integer. The maximum number of issues of the specified link
     * type that must be linked with the issue.
     */
    public static final String MAX_LINKED_ISSUES = "maxLinkedIssues";

    /**
     * java.lang.String. Groovy expression, stored encoded in the descriptor.
     */
    public static final String GROOVY_EXPRESSION = "groovyExpression";

    /**
     * java.lang.String. Whether to check all linked issues ("yes") or only
     * those with matching type / status ("no"). Stored as "no" when the form
     * does not provide it.
     */
    public static final String CHECK_ALL_LINKED_ISSUES = "checkAllLinkedIssues";

    /**
     * java.lang.String. Older setting: whether existing links are included
     * ("yes"). Used to derive the validator mode when none is stored.
     */
    public static final String INCLUDE_EXISTING_LINKS = "includeExistingLinks";

    /**
     * java.lang.String. The validator mode, one of:
     *
     * * 'requireLinks' => existing links are included in the validation
     *
     * * 'requireNewLinks' => new links are required
     *
     * * 'validateNewLinks' => validates only the new links that are added
     */
    public static final String VALIDATOR_MODE = "validatorMode";

    public WorkflowIssueLinkingValidator(PluginLicenseManager pluginLicenseManager,
                                         IssueLinkTypeManager issueLinkTypeManager,
                                         ExecutionLogsService executionLogsService) {
        super(pluginLicenseManager, issueLinkTypeManager, executionLogsService);
    }

    /**
     * Input defaults are set first and view then overwrites them with the stored args. A stored
     * MIN_LINKED_ISSUES or CHECK_ALL_LINKED_ISSUES replaces the defaults 1 and "yes", even when
     * the stored value is null.
     */
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForInput(Map velocityParams) {
        // Defaults for a new validator: at least one linked issue, and every linked issue checked.
        velocityParams.put(MIN_LINKED_ISSUES, 1);
        velocityParams.put(CHECK_ALL_LINKED_ISSUES, "yes");
        super.getVelocityParamsForInput(velocityParams);
    }



    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        if (!(descriptor instanceof ValidatorDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a ValidatorDescriptor.");
        }
        ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
        velocityParams.put(ERROR_MESSAGE, validatorDescriptor.getArgs().get(ERROR_MESSAGE));
        velocityParams.put("linkUtil", new LinkUtil());
           // Kept as the stored String rather than parsed, because the mode derivation below may
           // rewrite it before it is exposed.
           String minLinkedIssues = (String) validatorDescriptor.getArgs().get(MIN_LINKED_ISSUES);
        velocityParams.put(MAX_LINKED_ISSUES, validatorDescriptor.getArgs().get(MAX_LINKED_ISSUES));
        // The descriptor holds the expression encoded by getDescriptorParams, so it is decoded
        // here for display.
        velocityParams.put(GROOVY_EXPRESSION, Utils.decodeTemplate((String) validatorDescriptor.getArgs().get(GROOVY_EXPRESSION)));
        velocityParams.put(CHECK_ALL_LINKED_ISSUES, validatorDescriptor.getArgs().get(CHECK_ALL_LINKED_ISSUES));
        String validatorMode = (String) validatorDescriptor.getArgs().get(VALIDATOR_MODE);
        // Only the form values change here; the descriptor keeps its old args until the form is
        // saved again.
        if (StringUtils.isBlank(validatorMode)) {
            // no mode stored: derive it from the older settings
            String includeExistingLinks = (String) validatorDescriptor.getArgs().get(INCLUDE_EXISTING_LINKS);
            // This check comes before includeExistingLinks, so a stored minimum of "0" wins. For
            // example, min "0" is shown as mode "validateNewLinks" with min "1". Otherwise
            // includeExistingLinks "yes" gives "requireLinks", and any other value, including
            // absent, gives "requireNewLinks".
            if ("0".equals(minLinkedIssues)) {
                minLinkedIssues = "1";
                validatorMode = "validateNewLinks";
            } else if ("yes".equals(includeExistingLinks)) {
                validatorMode = "requireLinks";
            } else {
                validatorMode = "requireNewLinks";
            }
        }
        velocityParams.put(VALIDATOR_MODE, validatorMode);
        velocityParams.put(MIN_LINKED_ISSUES, minLinkedIssues);
        super.getVelocityParamsForView(velocityParams, descriptor);
    }




    @Override
    public Map getDescriptorParams(Map formParams) {
        // Base params come first, so keys set below replace same-named base keys. A failure
        // extracting the error message or minimum propagates. A failing Groovy expression leaves
        // its key absent, and check-all falls back to "no".
        Map<String, String> params = super.getDescriptorParams(formParams);
        String strErrorMessage = extractSingleParam(formParams, ERROR_MESSAGE);
        params.put(ERROR_MESSAGE, strErrorMessage);
        params.put(MIN_LINKED_ISSUES, extractSingleParam(formParams, MIN_LINKED_ISSUES));
        try {
            params.put(MAX_LINKED_ISSUES, extractSingleParam(formParams, MAX_LINKED_ISSUES));
        } catch (Exception e) {
            params.put(MAX_LINKED_ISSUES, extractSingleParam(formParams, MAX_LINKED_ISSUES));
        }
        try {

            params.put(GROOVY_EXPRESSION, Utils.encodeTemplate(extractSingleParam(formParams, GROOVY_EXPRESSION)));
        } catch (Exception e) {
            // Ignore.
        }
        try {
        params.put(CHECK_ALL_LINKED_ISSUES, extractSingleParam(formParams, CHECK_ALL_LINKED_ISSUES));
        } catch  (Exception e) {
            params.put(CHECK_ALL_LINKED_ISSUES, "no");
        }
        try {
            // If extraction fails, no mode is stored, and the view then derives one from the older
            // settings.
            params.put(VALIDATOR_MODE, extractSingleParam(formParams, VALIDATOR_MODE));
        } catch  (Exception e) {
        }
        return params;
    }


}
