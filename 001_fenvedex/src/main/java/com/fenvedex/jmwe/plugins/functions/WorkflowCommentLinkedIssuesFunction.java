/*
 * Builds the Velocity parameters and the stored descriptor arguments for the configuration screens
 * of a workflow function whose settings are a text value with a value type, a link type, a run-as
 * user, a notification flag and group, project-role and internal restrictions. The edit screen is
 * built from the input choices (link types and project roles) and then from the saved values. The
 * view screen decodes the stored value and turns the stored "direction:id" link type into its
 * display name. getDescriptorParams does the reverse: it turns submitted form fields into string
 * arguments, encodes the value and fills in defaults.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowCommentLinkedIssuesFunction extends AbstractConditionalWorkflowFunction implements WorkflowPluginFunctionFactory
{
    public static final String VALUE = "value";
    /**
     * Stored under VALUE_TYPE when the form submits no value type, whereas the input screen
     * preselects "template".
     */
    public static final String RAW_VALUE = "rawValue";
    private Logger log = LoggerFactory.getLogger(WorkflowCommentLinkedIssuesFunction.class);
    public final static String VALUE_TYPE = "valueType";
    public final static String SEND_NOTIF = "sendNotification";

    private static final String LINK_TYPE_NAME = "linkTypeName";
    private static final String LINK_TYPES_LIST = "linkTypeList";
    final static String SELECTED_LINK_TYPE = "selectedLinkType";
    /**
     * Prefix of the stored link type string, as in "inward:10000". The only other prefix written
     * back is "outward". The copy function reuses this constant.
     */
    final static String INWARD = "inward";
    final static String RUN_AS_USER = "runAsUser";

    public final static String RESTRICT_TO_GROUP = "restrictToGroup";
    public final static String RESTRICT_TO_ROLE = "restrictToProjectRole";
    public final static String RESTRICT_TO_ROLE_NAME = "restrictToProjectRoleName";
    public final static String RESTRICT_TO_INTERNAL = "restrictToInternal";
    public final static String PROJECT_ROLES = "projectroles";

    private final ProjectRoleManager projectRoleManager;
    private final IssueLinkTypeManager issueLinkTypeManager;

    public WorkflowCommentLinkedIssuesFunction(ThirdPartyPluginLicenseStorageManager licenseManager, ProjectRoleManager projectRoleManager,
            IssueLinkTypeManager issueLinkTypeManager) {
    	super(licenseManager);
    	this.projectRoleManager = projectRoleManager;
    	this.issueLinkTypeManager = issueLinkTypeManager;
    }

    @Override
	protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        // Input runs before view so that saved values overwrite input defaults under shared keys.
        // For example, VALUE_TYPE "template" is replaced by the stored value type, even when that
        // stored value is null.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
        super.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    protected void getVelocityParamsForInput(Map velocityParams) {
        velocityParams.put(VALUE_TYPE, "template");
        velocityParams.put(LINK_TYPES_LIST, com.fenvedex.groovy.LinkUtil.getIssueLinkTypes(issueLinkTypeManager));

        ListOrderedMap projectRoleMap = new ListOrderedMap();
        // A blank first entry gives the role selector an empty choice, and ListOrderedMap keeps it
        // first because it preserves insertion order.
        projectRoleMap.put("", "");
        for (ProjectRole projectRole : projectRoleManager.getProjectRoles()) {
            projectRoleMap.put(projectRole.getId().toString(), projectRole.getName());
        }
        velocityParams.put("projectroles", projectRoleMap);

        velocityParams.put("linkUtil", new LinkUtil());
    }

    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor)
    {
        FunctionDescriptor functionDescriptor = null;
		// Any descriptor other than a FunctionDescriptor is rejected with IllegalArgumentException
		// before any argument is read.
		if (!(descriptor instanceof FunctionDescriptor)) {
			throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
		}
		functionDescriptor = (FunctionDescriptor) descriptor;

        String valueType = (String) functionDescriptor.getArgs().get(VALUE_TYPE);
        velocityParams.put(VALUE_TYPE, valueType);
        // The stored value went through Utils.encodeTemplate in getDescriptorParams, so it is
        // decoded here for display.
        velocityParams.put(VALUE, Utils.decodeTemplate((String) functionDescriptor.getArgs().get(VALUE)));
        velocityParams.put(RUN_AS_USER, functionDescriptor.getArgs().get(RUN_AS_USER));
        velocityParams.put(SEND_NOTIF, functionDescriptor.getArgs().get(SEND_NOTIF));

        String selectedLinkType = (String) functionDescriptor.getArgs().get(SELECTED_LINK_TYPE);
        velocityParams.put(SELECTED_LINK_TYPE, selectedLinkType);
        if (!StringUtils.isBlank(selectedLinkType)) {
            // The text before the colon picks the direction case-insensitively. "Inward:10000"
            // gives isInwardLink true and id 10000.
            boolean isInwardLink = selectedLinkType.split(":")[0].equalsIgnoreCase(INWARD);
            try {
                Long linkTypeId = new Long(Long.parseLong(selectedLinkType.split(":")[1]));
                IssueLinkType issueLinkType = com.fenvedex.groovy.LinkUtil.getIssueLinkType(issueLinkTypeManager, linkTypeId);

                if (issueLinkType == null) {
                    velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
                } else {
                    // fixDirection may change the direction for this link type. The corrected
                    // direction and id then replace the raw stored string, so the template always
                    // sees lower-case "inward:" or "outward:" followed by the id.
                    isInwardLink = com.fenvedex.groovy.LinkUtil.fixDirection(issueLinkType, isInwardLink);
                    velocityParams.put(LINK_TYPE_NAME, isInwardLink ? issueLinkType.getInward() : issueLinkType.getOutward());
                    velocityParams.put(SELECTED_LINK_TYPE, (isInwardLink ? INWARD : "outward") + ":" + issueLinkType.getId());
                }

            } catch (NumberFormatException e) {
                // A non-numeric id shows the same marker as an id with no matching link type.
                velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
            }
        }

        velocityParams.put(RESTRICT_TO_GROUP, functionDescriptor.getArgs().get(RESTRICT_TO_GROUP));


        String id = (String) functionDescriptor.getArgs().get(RESTRICT_TO_ROLE);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(id)) {
            // The stored role id must parse as a long. An id with no matching role still puts the
            // id into the parameters but leaves RESTRICT_TO_ROLE_NAME unset.
            Long longId = new Long(id);
            ProjectRole projectRole = projectRoleManager.getProjectRole(longId);
            velocityParams.put(RESTRICT_TO_ROLE, id);
            if(projectRole != null) {
                velocityParams.put(RESTRICT_TO_ROLE_NAME, projectRole.getName());
            }
        } else {
            // A blank id becomes "" so the template sees an empty selection rather than no key at
            // all.
            velocityParams.put(RESTRICT_TO_ROLE, "");
        }

        velocityParams.put(RESTRICT_TO_INTERNAL, functionDescriptor.getArgs().get(RESTRICT_TO_INTERNAL));
        velocityParams.put("linkUtil", new LinkUtil());

        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    /**
     * extractSingleParam signals a missing or unusable field with IllegalArgumentException, so
     * each key is read in its own try. Value type defaults to rawValue, and the notification and
     * internal flags default to "no". A missing link type or value is logged and omitted, while
     * run-as user, group and role are left out silently.
     */
    public Map<String, String> getDescriptorParams(Map conditionParams) {
        // Process The map
        Map<String, String> params = new HashMap<String, String>();

        try {
            params.put(SELECTED_LINK_TYPE, extractSingleParam(conditionParams, SELECTED_LINK_TYPE));
        } catch(IllegalArgumentException e) {
            log.warn(e.getMessage(), e);
        }

        try {
            params.put(VALUE_TYPE, extractSingleParam(conditionParams, VALUE_TYPE));
        } catch(IllegalArgumentException e) {
            params.put(VALUE_TYPE, RAW_VALUE);
        }

        try {
            params.put(VALUE, Utils.encodeTemplate(extractSingleParam(conditionParams, VALUE)));
        } catch(IllegalArgumentException e) {
            log.warn(e.getMessage(), e);
        }

        try{
            params.put(RUN_AS_USER, extractSingleParam(conditionParams, RUN_AS_USER));
        } catch (IllegalArgumentException e) {
        }

        try {
            params.put(SEND_NOTIF, extractSingleParam(conditionParams, SEND_NOTIF));
        } catch (IllegalArgumentException e) {
            params.put(SEND_NOTIF, "no");
        }

        try {
            params.put(RESTRICT_TO_GROUP, extractSingleParam(conditionParams, RESTRICT_TO_GROUP));
        } catch (IllegalArgumentException e) {
            // params is new and the put above threw, so this remove changes nothing, and the key
            // is simply absent.
            params.remove(RESTRICT_TO_GROUP);
        }

        try {
            params.put(RESTRICT_TO_ROLE, extractSingleParam(conditionParams, RESTRICT_TO_ROLE));
        } catch (IllegalArgumentException e) {
            params.remove(RESTRICT_TO_ROLE);
        }

        try {
            params.put(RESTRICT_TO_INTERNAL, extractSingleParam(conditionParams, RESTRICT_TO_INTERNAL));
        } catch (IllegalArgumentException e) {
            params.put(RESTRICT_TO_INTERNAL, "no");
        }

        // The base class parameters are added last, so they win on any key both maps share.
        params.putAll(super.getDescriptorParams(conditionParams));
        return params;
    }

    @Override
    protected EnumSet<Constraints> getPositionConstraints () {
    	// AFTER_CREATE is the only position constraint this function declares to the base class.
    	return EnumSet.of(Constraints.AFTER_CREATE);
    }
}
