/*
 * Configuration side of a post-function that works on issues linked by one chosen link type. It
 * stores field keys, the link type with its direction, and an optional runAsUser. Input values
 * supply the list of available link types. View values turn the stored keys into field names and
 * the stored "direction:id" into the matching link description, and getDescriptorParams turns form
 * input back into arguments. Edit runs input, then view, then the parent's edit into one shared
 * map.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.HashMap;
import java.util.Map;

public class WorkflowClearFieldValueOfLinkedIssuesFunction extends AbstractConditionalWorkflowFunction implements WorkflowPluginFunctionFactory {

    private final WorkflowUtils workflowUtils;
    public static final String FIELD_NAMES = "fieldNames";
    public static final String FIELDS = "fields";
    /**
     * LINK_TYPE_NAME and LINK_TYPES_LIST are only template values, while SELECTED_LINK_TYPE is
     * also a stored argument.
     */
    private static final String LINK_TYPE_NAME = "linkTypeName";
    private static final String LINK_TYPES_LIST = "linkTypeList";
    static final String SELECTED_LINK_TYPE = "selectedLinkType";
    private final IssueLinkTypeManager issueLinkTypeManager;


    public WorkflowClearFieldValueOfLinkedIssuesFunction(WorkflowUtils workflowUtils,
                                                         ThirdPartyPluginLicenseStorageManager licenseManager,
                                                         IssueLinkTypeManager issueLinkTypeManager)
    {
        super(licenseManager);
        this.workflowUtils = workflowUtils;

        this.issueLinkTypeManager = issueLinkTypeManager;
    }

    @Override
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor)
    {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
        super.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    protected void getVelocityParamsForInput(Map velocityParams)
    {
        // The template receives the available link types plus a LinkUtil instance to use while
        // rendering.
        velocityParams.put(LINK_TYPES_LIST,com.fenvedex.groovy.LinkUtil.getIssueLinkTypes(issueLinkTypeManager));
        velocityParams.put("linkUtil", new LinkUtil());
    }

    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor)
    {
        FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
        String fields = (String) functionDescriptor.getArgs().get(FIELDS);
        velocityParams.put(FIELDS, fields);
        if ( fields != null ) {
            StringBuilder sb = new StringBuilder();
            boolean bFirst = true;
            // Uses the same display rule as the plain clear-field function: keys are joined with
            // ", ", left untrimmed, and unresolved keys are shown as "Invalid field (key)".
            for (String fieldKey : fields.split(",")) {
                if ( bFirst ) {
                    bFirst = false;
                } else {
                    sb.append(", ");
                }
                Field f = workflowUtils.getFieldFromKey(fieldKey);
                if ( f == null ) {
                    sb.append("Invalid field (" + fieldKey + ")");

                } else {

                    sb.append(f.getName());
                }
            }
            velocityParams.put(FIELD_NAMES, sb.toString());
        }else {
            velocityParams.put(FIELD_NAMES, "No field specified");
        }

        // The raw stored selection is published first; for a valid link type it is replaced below
        // with the corrected form.
        final String selectedLinkType = (String) functionDescriptor.getArgs().get(SELECTED_LINK_TYPE);
        velocityParams.put(SELECTED_LINK_TYPE,selectedLinkType);
        velocityParams.put("runAsUser", functionDescriptor.getArgs().get("runAsUser"));

        if(!StringUtils.isBlank(selectedLinkType)){
            // The format is direction:id, so "inward:10000" gives inward true and id 10000. Any
            // direction other than "inward" (case ignored) is treated as outward.
            boolean isInwardLink = selectedLinkType.split(":")[0].equalsIgnoreCase("inward");

            try
            {
                // A non-numeric id such as "inward:abc" reaches the NumberFormatException handler
                // and shows the invalid link type text.
                Long linkTypeId = new Long(Long.parseLong(selectedLinkType.split(":")[1]));

                IssueLinkType issueLinkType = com.fenvedex.groovy.LinkUtil.getIssueLinkType(issueLinkTypeManager,linkTypeId);

                if (issueLinkType == null)
                {
                    velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
                }
                else
                {
                    // fixDirection may change the direction for this link type. Both the displayed
                    // inward or outward description and the republished "direction:id" use the
                    // returned direction.
                    isInwardLink = com.fenvedex.groovy.LinkUtil.fixDirection(issueLinkType, isInwardLink);
                    velocityParams.put(LINK_TYPE_NAME, isInwardLink ? issueLinkType.getInward() : issueLinkType.getOutward());
                    velocityParams.put(SELECTED_LINK_TYPE, (isInwardLink ? "inward" : "outward") + ":" + issueLinkType.getId());
                }
            }catch(NumberFormatException e){
                // This literal equals LINK_TYPE_NAME, so both failure paths set the same template
                // value.
                velocityParams.put("linkTypeName", "<i>invalid link type</i>");
            }
        }

        velocityParams.put("linkUtil", new LinkUtil());
        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    public Map<String, String> getDescriptorParams(Map conditionParams)
    {
        Map<String, String> params = new HashMap<String, String>();
        try {
            String sourceField = extractSingleParam(conditionParams, FIELDS);
            params.put(FIELDS, sourceField);
        } catch (IllegalArgumentException e) {
            log.warn(e.getMessage(), e);
        }

        try
        {
            // A missing link type is logged and left out, like a missing fields value.
            params.put(SELECTED_LINK_TYPE, extractSingleParam(conditionParams, SELECTED_LINK_TYPE));
        }
        catch (IllegalArgumentException e)
        {
            log.warn(e.getMessage(), e);
        }

        try
        {
            // runAsUser is optional, so when it is absent nothing is logged or stored.
            params.put("runAsUser", extractSingleParam(conditionParams, "runAsUser"));
        }
        catch (IllegalArgumentException ignored)
        {
        }

        // The parent's parameters go in last and replace any equal key.
        params.putAll(super.getDescriptorParams(conditionParams));
        return params;
    }
}
