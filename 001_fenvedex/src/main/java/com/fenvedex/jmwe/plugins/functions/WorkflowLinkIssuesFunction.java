/*
 * Backs the configuration screens of a workflow post-function that links issues. It turns stored
 * descriptor arguments into Velocity template parameters for the input, edit and view screens, and
 * turns submitted form values back into descriptor arguments. The selected link type is stored as
 * a direction and a link type ID joined by a colon, and the view resolves it through the link type
 * manager to a readable name. The JQL text is encoded when saved and decoded for display, and the
 * maximum issue count falls back to 10 when none is submitted.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowLinkIssuesFunction extends AbstractConditionalWorkflowFunction implements WorkflowPluginFunctionFactory {
    private Logger log = LoggerFactory.getLogger(WorkflowLinkIssuesFunction.class);

    private static final String LINK_TYPE_NAME = "linkTypeName";
    private static final String LINK_TYPES_LIST = "linkTypeList";

    /**
     * These keys are shared between stored descriptor arguments and Velocity parameters, so the
     * save path and the view path must use the same strings.
     */
    static final String SELECTED_LINK_TYPE = "selectedLinkType";
    static final String INWARD = "inward";

    static final String RUN_AS_USER = "runAsUser";
    static final String MAX_ISSUES = "maxIssues";

    static final String JQL = "jql";

    private final IssueLinkTypeManager issueLinkTypeManager;

    public WorkflowLinkIssuesFunction(ThirdPartyPluginLicenseStorageManager licenseManager, IssueLinkTypeManager issueLinkTypeManager) {
        super(licenseManager);

        this.issueLinkTypeManager = issueLinkTypeManager;
    }

    /**
     * Input parameters are filled before view parameters, so for a key both set, such as
     * maxIssues, the stored descriptor value replaces the input default of 10.
     */
    @Override
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
        super.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    protected void getVelocityParamsForInput(Map velocityParams) {
        Collection<IssueLinkType> issueLinkTypes =  issueLinkTypeManager.getIssueLinkTypes(true);
        velocityParams.put(LINK_TYPES_LIST, issueLinkTypes);
        velocityParams.put("linkUtil", new LinkUtil());

        // Set reasonable defaults in this case
        velocityParams.put("maxIssues", 10);
    }

    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        FunctionDescriptor functionDescriptor = null;

        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }

        functionDescriptor = (FunctionDescriptor)descriptor;
        velocityParams.put(JQL, Utils.decodeTemplate((String) functionDescriptor.getArgs().get(JQL)));
        velocityParams.put(RUN_AS_USER, functionDescriptor.getArgs().get(RUN_AS_USER));
        velocityParams.put(MAX_ISSUES, functionDescriptor.getArgs().get(MAX_ISSUES));

        String selectedLinkType = (String) functionDescriptor.getArgs().get(SELECTED_LINK_TYPE);
        velocityParams.put(SELECTED_LINK_TYPE, selectedLinkType);

        // A blank or missing selection leaves linkTypeName unset. Otherwise the value is split on
        // the colon: for "inward:10000" the inward description of link type 10000 is shown, and
        // any other prefix, such as "outward", selects the outward description.
        if (!StringUtils.isBlank(selectedLinkType)) {
            boolean isInwardLink = selectedLinkType.split(":")[0].equalsIgnoreCase(INWARD);
            try {
                Long linkTypeId = new Long(Long.parseLong(selectedLinkType.split(":")[1]));
                IssueLinkType issueLinkType = issueLinkTypeManager.getIssueLinkType(linkTypeId, false);

                // tests to make sure we have a valid link type that is not a  sub-task
                if (issueLinkType != null && !issueLinkType.isSubTaskLinkType()) {
                    velocityParams.put(LINK_TYPE_NAME, (isInwardLink) ? issueLinkType.getInward() : issueLinkType.getOutward());
                } else {
                    velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
                }
            } catch(NumberFormatException e) {
                velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
            }
        }

        velocityParams.put("linkUtil", new LinkUtil());
        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    /**
     * Each argument is extracted on its own, so one failure does not stop the others. A failed
     * link type or JQL extraction is logged as a warning and left out, a failed runAsUser is
     * silently left out, and a failed maxIssues is stored as "10".
     */
    @Override
    public Map<String, String> getDescriptorParams(Map conditionParams) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            params.put(SELECTED_LINK_TYPE, extractSingleParam(conditionParams, SELECTED_LINK_TYPE));
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage(), e);
        }

        try {
            params.put(JQL, Utils.encodeTemplate(extractSingleParam(conditionParams, JQL)));
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage(), e);
        }

        try {
            params.put(RUN_AS_USER, extractSingleParam(conditionParams, RUN_AS_USER));
        } catch (IllegalArgumentException e) { }

        try {
            params.put(MAX_ISSUES, extractSingleParam(conditionParams, MAX_ISSUES));
        } catch (IllegalArgumentException e) {
            params.put(MAX_ISSUES, "10");
        }

        // Parent parameters are merged last, so they replace any key of the same name set above.
        params.putAll((Map<String, String>) (Map) super.getDescriptorParams(conditionParams));

        return params;
    }


	/**
	 * Returns AFTER_CREATE as the only placement constraint for this function.
	 */
	@Override
	protected EnumSet<Constraints> getPositionConstraints() {
		return EnumSet.of(Constraints.AFTER_CREATE);
	}
}
