/*
 * Provides configuration for a validator that checks issue links: a link type with direction,
 * minimum and maximum link counts, an optional Groovy expression, a check-all flag and a validator
 * mode. The input step supplies the link type list, a LinkUtil helper and default values. The view
 * step turns the stored "direction:id" selection into a display name, settles the direction, and
 * works out a validator mode for configurations stored without one. getDescriptorParams writes the
 * form values back and stores the Groovy expression encoded. The view decodes that expression, so
 * the two must stay paired.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.fenvedex.groovy.LinkUtil;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WorkflowIssueLinkingValidator extends BaseWorkflowValidator
{
    public static final String ERROR_MESSAGE = "errorMessage";
    private static final String LINK_TYPE_NAME = "linkTypeName";
    private static final String LINK_TYPES_LIST = "linkTypeList";
    static final String SELECTED_LINK_TYPE ="selectedLinkType";
    static final String INWARD = "inward";
    public static final String MIN_LINKED_ISSUES = "minLinkedIssues";
    public static final String MAX_LINKED_ISSUES = "maxLinkedIssues";
    public static final String GROOVY_EXPRESSION = "groovyExpression";
    public static final String CHECK_ALL_LINKED_ISSUES = "checkAllLinkedIssues";
    public static final String INCLUDE_EXISTING_LINKS = "includeExistingLinks";
    public static final String VALIDATOR_MODE = "validatorMode";

	private final IssueLinkTypeManager issueLinkTypeManager;

    public WorkflowIssueLinkingValidator(ThirdPartyPluginLicenseStorageManager licenseManager, IssueLinkTypeManager issueLinkTypeManager)
    {
        super(licenseManager);
        this.issueLinkTypeManager = issueLinkTypeManager;
    }

    protected void getVelocityParamsForEdit(final Map velocityParams, final AbstractDescriptor descriptor)
    {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

	/**
	 * These are the defaults for a new validator. On edit, the view step runs afterwards and
	 * overwrites MIN_LINKED_ISSUES and CHECK_ALL_LINKED_ISSUES with the stored values, even when
	 * those values are null.
	 */
	protected void getVelocityParamsForInput(final Map velocityParams)
    {
		// put all link types in the velocity params for the 'edit' screen.
        velocityParams.put(LINK_TYPES_LIST, LinkUtil.getIssueLinkTypes(issueLinkTypeManager));
        velocityParams.put("linkUtil", new com.fenvedex.jmwe.plugins.functions.LinkUtil());
        velocityParams.put(MIN_LINKED_ISSUES, 1);
        velocityParams.put(CHECK_ALL_LINKED_ISSUES, "yes");
	}

	protected void getVelocityParamsForView(final Map velocityParams, AbstractDescriptor descriptor)
    {
		// This check fails early with a clear message instead of a ClassCastException on the cast
		// below.
		if (!(descriptor instanceof ValidatorDescriptor))
			throw new IllegalArgumentException("Descriptor must be a ValidatorDescriptor.");

		ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;

		// get the selected link type
		String selectedLinkType = (String) validatorDescriptor.getArgs().get(SELECTED_LINK_TYPE);
        // The raw stored value is put first. It is replaced by a normalized form only when the
        // link type resolves.
        velocityParams.put(SELECTED_LINK_TYPE, selectedLinkType);
        if (!StringUtils.isBlank(selectedLinkType)) {
            // "*:*" stands for any link type in any direction and is shown as "any" without a
            // lookup.
            if (selectedLinkType.equals("*:*"))
            {
                velocityParams.put(LINK_TYPE_NAME, "<i>any</i>");
            } else {
                // The text before the colon selects the direction. For example, "inward:10000"
                // gives inward and id 10000, and any other prefix counts as outward.
                boolean isInwardLink = selectedLinkType.split(":")[0].equalsIgnoreCase(INWARD);
                try {
                    Long linkTypeId = new Long(Long.parseLong(selectedLinkType.split(":")[1]));
                    IssueLinkType issueLinkType = LinkUtil.getIssueLinkType(issueLinkTypeManager, linkTypeId);
                    if (issueLinkType == null) {
                        velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
                    } else {
                        // Whatever direction LinkUtil.fixDirection returns decides whether the
                        // type's inward or outward description is shown. That direction is also
                        // written back into the selection string.
                        isInwardLink = LinkUtil.fixDirection(issueLinkType, isInwardLink);
                        velocityParams.put(LINK_TYPE_NAME, isInwardLink ? issueLinkType.getInward() : issueLinkType.getOutward());
                        velocityParams.put(SELECTED_LINK_TYPE, (isInwardLink ? INWARD : "outward") + ":" + issueLinkType.getId());
                    }
                } catch (NumberFormatException e) {
                    velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
                }
            }
        }

		// also show the error message
		velocityParams.put(ERROR_MESSAGE, validatorDescriptor.getArgs().get(ERROR_MESSAGE));
        velocityParams.put("linkUtil", new com.fenvedex.jmwe.plugins.functions.LinkUtil());
        // The minimum stays a string here because the mode derivation below may rewrite it before
        // it is exported.
        String minLinkedIssues = (String) validatorDescriptor.getArgs().get(MIN_LINKED_ISSUES);

        velocityParams.put(MAX_LINKED_ISSUES, validatorDescriptor.getArgs().get(MAX_LINKED_ISSUES));
        velocityParams.put(GROOVY_EXPRESSION, Utils.decodeTemplate((String) validatorDescriptor.getArgs().get(GROOVY_EXPRESSION)));
        velocityParams.put(CHECK_ALL_LINKED_ISSUES, validatorDescriptor.getArgs().get(CHECK_ALL_LINKED_ISSUES));
        String validatorMode = (String) validatorDescriptor.getArgs().get(VALIDATOR_MODE);

        // This derives a mode for configurations stored without one. A minimum of "0" becomes mode
        // "validateNewLinks" with the displayed minimum changed to "1". Otherwise
        // includeExistingLinks "yes" gives "requireLinks", and anything else gives
        // "requireNewLinks".
        if (StringUtils.isBlank(validatorMode)) {
            String includeExistinglinks = (String) validatorDescriptor.getArgs().get(INCLUDE_EXISTING_LINKS);
            if ("0".equals(minLinkedIssues)) {
                minLinkedIssues = "1";
                validatorMode = "validateNewLinks";
            } else if ("yes".equals(includeExistinglinks)) {
                validatorMode = "requireLinks";
            } else {
                validatorMode = "requireNewLinks";
            }
        }
        velocityParams.put(VALIDATOR_MODE, validatorMode);

        velocityParams.put(MIN_LINKED_ISSUES, minLinkedIssues);

		// Get common parameters from super
        super.getVelocityParamsForView(velocityParams, descriptor);
	}

	public Map getDescriptorParams(final Map formParams)
    {
		// The form values are added on top of the superclass's map.
		final Map params = super.getDescriptorParams(formParams);

        // The link type, error message and minimum are not caught, so a failure extracting any of
        // them reaches the caller.
        params.put(SELECTED_LINK_TYPE, extractSingleParam(formParams, SELECTED_LINK_TYPE));
        final String strErrorMessage = extractSingleParam(formParams, "errorMessage");
        params.put(ERROR_MESSAGE, strErrorMessage);
        params.put(MIN_LINKED_ISSUES, extractSingleParam(formParams, MIN_LINKED_ISSUES));
        try {
            params.put(MAX_LINKED_ISSUES, extractSingleParam(formParams, MAX_LINKED_ISSUES));
        } catch (Exception e) {
            params.put(MAX_LINKED_ISSUES, extractSingleParam(formParams, MAX_LINKED_ISSUES));
        }
        // A failure here leaves the expression out of the stored arguments.
        try {
            params.put(GROOVY_EXPRESSION, Utils.encodeTemplate(extractSingleParam(formParams, GROOVY_EXPRESSION)));
        } catch (Exception e) {
        }
        try {
            // When the flag cannot be extracted, "no" is stored in its place.
            params.put(CHECK_ALL_LINKED_ISSUES, extractSingleParam(formParams, CHECK_ALL_LINKED_ISSUES));
        } catch (Exception e) {
            params.put(CHECK_ALL_LINKED_ISSUES, "no");
        }
        try {
            // A missing mode is left unset, and the view step later derives one from the other
            // arguments.
            params.put(VALIDATOR_MODE, extractSingleParam(formParams, VALIDATOR_MODE));
        } catch (Exception e) {
        }

        return params;
	}
}
