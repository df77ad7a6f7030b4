/*
 * Builds the Velocity parameters and stored descriptor args shared by workflow condition,
 * validator and post-function editors. On every screen it adds license status. When an
 * issue-link-type manager was supplied, it also adds link-type data. The input screen gets all
 * link types plus the ids of the sub-task, epic and portfolio-parent link types. The view screen
 * reads the selected link type and run-as-user back from the descriptor args and wraps each in a
 * helper object, while getDescriptorParams turns submitted form values into encoded string args.
 * Whether the issueLinkTypeManager field is null decides whether any link handling happens.
 */
package com.fenvedex.jmwe.plugins;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.fenvedex.groovy.IssueRelationType;
import com.fenvedex.groovy.LinkUtil;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLicensedWorkflowPluginFactory extends AbstractWorkflowPluginFactory {

	/**
	 * Keys shared by templates and stored args; SELECTED_LINK_TYPE is both the form field name
	 * read on submit and the descriptor arg read on view.
	 */
	public static final String LINK_TYPES_LIST = "linkTypeList";
	public static final String SELECTED_LINK_TYPE = "selectedLinkType";
	public static final String SELECTED_LINK_TYPE_OBJ = "selectedLinkTypeObj";
	public static final String LINK_TYPE_NAME = "linkTypeName";
	static final String IS_ON_DEMAND = "isOnDemand";
	protected final Logger log = LoggerFactory.getLogger(getClass());
    protected final PluginLicenseManager licenseManager;
    protected final IssueLinkTypeManager issueLinkTypeManager;

    /**
     * Leaves issueLinkTypeManager null, which makes every link-related step in this class a no-op.
     */
    protected AbstractLicensedWorkflowPluginFactory(PluginLicenseManager licenseManager) {
    	this.licenseManager = licenseManager;
    	this.issueLinkTypeManager = null;
    }
    
    public AbstractLicensedWorkflowPluginFactory(PluginLicenseManager licenseManager, IssueLinkTypeManager issueLinkTypeManager) {
        this.licenseManager = licenseManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
    }

    
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
    	if (issueLinkTypeManager != null) { 
    		getVelocityParamsForIssueLinksInput(velocityParams);
    	}
    }

    /**
     * Puts a fresh LinkUtil helper and the full link-type list into the params, and sets each
     * special link-type id only if such a type exists.
     */
    protected void getVelocityParamsForIssueLinksInput(Map<String, Object> velocityParams) {
        Collection<IssueLinkType> issueLinkTypes  = LinkUtil.getIssueLinkTypes(issueLinkTypeManager);
        velocityParams.put("linkUtil", new com.fenvedex.jmwe.plugins.functions.LinkUtil());

        // Expose the ids of the special link types (sub-task, epic, portfolio parent)
        for (IssueLinkType issueLinkType : issueLinkTypes) {
            // The else-if chain gives each link type at most one role; if two types pass the same
            // test, the later one overwrites the earlier id.
            if (issueLinkType.isSubTaskLinkType()) { 
                velocityParams.put("subtaskLinkTypeId", issueLinkType.getId());
            } else if (LinkUtil.isTheEpicLinkType(issueLinkType)) {
                velocityParams.put("epicLinkTypeId", issueLinkType.getId());
            } else if (IssueRelationType.PORTFOLIO_PARENT_LINK_TYPE_ID == issueLinkType.getId().longValue()) {
                velocityParams.put("portfolioParentLinkTypeId", issueLinkType.getId());
            }
        }
    	// The template's list comes straight from issueLinkTypeManager, while the loop above walks
    	// the collection returned by LinkUtil.getIssueLinkTypes.
    	velocityParams.put(LINK_TYPES_LIST, issueLinkTypeManager.getIssueLinkTypes());
    }
    
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
    	if (issueLinkTypeManager != null) { 
    		getVelocityParamsForIssueLinksView(velocityParams, abstractDescriptor);
    	}
        // Only post-function descriptors carry runAsUser. The helper is built from the same
        // decoded string that the template receives.
        if (abstractDescriptor instanceof FunctionDescriptor) {
            velocityParams.put("runAsUser", Utils.decodeTemplate((String) ((FunctionDescriptor) abstractDescriptor).getArgs().get("runAsUser")));
            velocityParams.put("runAsUserObj", new SelectedRunAsUserType((String) velocityParams.get("runAsUser")));
        }
    }
    
    protected void getVelocityParamsForIssueLinksView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        // Read the selected link type from the descriptor's args
    	Map<String, String> map;
    	// Anything that is neither a function nor a condition is cast to ValidatorDescriptor, so
    	// callers must pass one of these three descriptor kinds.
    	if (abstractDescriptor instanceof FunctionDescriptor) {
    		map = ((FunctionDescriptor) abstractDescriptor).getArgs();
    	} else if (abstractDescriptor instanceof ConditionDescriptor) {
    	    map = ((ConditionDescriptor) abstractDescriptor).getArgs();
    	} else {
    	    map = ((ValidatorDescriptor) abstractDescriptor).getArgs();
    	}
    	
		String selectedLinkType = Utils.decodeTemplate(map.get(SELECTED_LINK_TYPE));
		// A null or blank selection adds no SELECTED_LINK_TYPE_OBJ, so the template must cope with
		// its absence.
		if (StringUtils.isNotBlank(selectedLinkType)) {
			velocityParams.put(SELECTED_LINK_TYPE_OBJ, new IssueRelationType(selectedLinkType,issueLinkTypeManager));
		}
        velocityParams.put("linkUtil", new com.fenvedex.jmwe.plugins.functions.LinkUtil());
    }

    /**
     * Link args are added first, then runAsUser. If the form has no runAsUser value,
     * extractSingleParam throws and the key is left out of the returned args.
     */
    public Map<String, ?> getDescriptorParams(Map<String, Object> stringObjectMap) {
        Map<String, String> params = new HashMap<String, String>();

        getDescriptorParamsForIssueLinks(stringObjectMap,params);
        try {
            params.put("runAsUser", extractSingleParam(stringObjectMap, "runAsUser"));
        } catch (IllegalArgumentException e) {
            // runAsUser is optional
        }
        return params;
    }

    protected void getDescriptorParamsForIssueLinks(Map<String, Object> stringObjectMap, Map<String, String> params) {
    	if (issueLinkTypeManager != null) { 
            try {
            	// Encoded here to pair with the decodeTemplate call on the view path. If the value
            	// cannot be extracted, only a warning is logged and no SELECTED_LINK_TYPE arg is
            	// stored.
            	params.put(SELECTED_LINK_TYPE, Utils.encodeTemplate(extractSingleParam(stringObjectMap,SELECTED_LINK_TYPE)));
            } catch (IllegalArgumentException e) {
            	
            	log.warn(e.getMessage(),e);
            }
    	}    	
    }
    
    /**
     * Adds license data to every screen. SEN is taken from the license, or null if it has none.
     * licenseError is set when no license is defined or when the license reports an error, and is
     * left unset for a valid license.
     */
    @Override
    public Map<String, Object> getVelocityParams(String resourceName, AbstractDescriptor descriptor) {
        Map<String, Object> velocityParams = super.getVelocityParams(resourceName, descriptor);
        if (licenseManager.getLicense().isDefined()) {
            PluginLicense pluginLicense = licenseManager.getLicense().get();
            velocityParams.put("SEN", pluginLicense.getSupportEntitlementNumber().getOrElse((String)null));
            if(pluginLicense.getError().isDefined()) {
                velocityParams.put("licenseError", "Your Jira Misc Workflow Extensions license has an error: " + pluginLicense.getError().get().name());
            }
        }
        else {
            velocityParams.put("licenseError", "You don't have a Jira Misc Workflow Extensions license.");
        }
        return velocityParams;
    }

     /**
      * Looks a custom field up by its display name and returns its description, or an empty string
      * when no field has that name.
      */
     public static String getFieldDesc(String fieldName) {
	    CustomFieldManager cfm = ComponentAccessor.getComponent(CustomFieldManager.class);
        CustomField customField = cfm.getCustomFieldObjectByName(fieldName);
        if (customField == null) 
            return "";
        return customField.getDescription();
    }

 }
