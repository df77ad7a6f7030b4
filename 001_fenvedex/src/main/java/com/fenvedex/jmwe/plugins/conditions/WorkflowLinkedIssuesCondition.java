/*
 * Builds the Velocity template values for setting up and showing a workflow condition on an
 * issue's linked issues, and turns the submitted form back into the condition's stored arguments.
 * getDescriptorParams writes the arguments: link type, minimum and maximum counts, an encoded
 * Groovy expression, the check-all flag and the condition mode. getVelocityParamsForView reads
 * those same arguments back from the ConditionDescriptor and adds a readable name for the link
 * direction. The link type is stored as "direction:id", for example "inward:10000", or as "*:*"
 * for any link type.
 */
package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.fenvedex.groovy.LinkUtil;
import com.fenvedex.jmwe.plugins.AbstractLicensedWorkflowPluginFactory;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WorkflowLinkedIssuesCondition extends AbstractLicensedWorkflowPluginFactory implements WorkflowPluginConditionFactory {

	/**
	 * These keys are shared by the form fields, the descriptor arguments and the template
	 * variables, so renaming one breaks values that are already stored.
	 */
	private static final String LINK_TYPE_NAME = "linkTypeName";
	private static final String LINK_TYPES_LIST = "linkTypeList";
	static final String SELECTED_LINK_TYPE = "selectedLinkType";
	static final String INWARD = "inward";

	public static final String MIN_LINKED_ISSUES = "minLinkedIssues";
	public static final String MAX_LINKED_ISSUES = "maxLinkedIssues";

	public static final String GROOVY_EXPRESSION = "groovyExpression";
	public static final String CHECK_ALL_LINKED_ISSUES = "checkAllLinkedIssues";
	public static final String CONDITION_MODE = "conditionMode";
	private final IssueLinkTypeManager issueLinkTypeManager;

	public WorkflowLinkedIssuesCondition(ThirdPartyPluginLicenseStorageManager licenseManager,
										 IssueLinkTypeManager issueLinkTypeManager) {
		super(licenseManager);
		this.issueLinkTypeManager = issueLinkTypeManager;
	}

	@Override
	protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
		// Input runs first, so its defaults (a minimum of 1, check-all "yes") are then overwritten
		// by whatever the descriptor stores, even null.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}

	@Override
	protected void getVelocityParamsForInput(Map velocityParams) {
		velocityParams.put(LINK_TYPES_LIST, LinkUtil.getIssueLinkTypes(issueLinkTypeManager));
		velocityParams.put("linkUtil", new com.fenvedex.jmwe.plugins.functions.LinkUtil());
		velocityParams.put(MIN_LINKED_ISSUES, 1);
		velocityParams.put(CHECK_ALL_LINKED_ISSUES, "yes");
	}

	@Override
	protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
		// Only a ConditionDescriptor carries the argument map read below.
		if (!(descriptor instanceof ConditionDescriptor)) {
			throw new IllegalArgumentException("Descriptor must be a ConditionDescriptor.");
		}
		ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
		String selectedLinkType = (String) conditionDescriptor.getArgs().get(SELECTED_LINK_TYPE);
		velocityParams.put(SELECTED_LINK_TYPE, selectedLinkType);
		if (!StringUtils.isBlank(selectedLinkType)) {
			// "*:*" needs no lookup and is shown as the italic text "any".
			if (selectedLinkType.equals("*:*")) {
				velocityParams.put(LINK_TYPE_NAME, "<i>any</i>");
			} else {
				// Only the text "inward" before the colon, in any case, marks an inward link; any
				// other text counts as outward.
				boolean isInwardLink = selectedLinkType.split(":")[0].equalsIgnoreCase(INWARD);
				try {
					// A non-numeric id after the colon is caught below and shown as an invalid
					// link type.
					Long linkTypeId = new Long(Long.parseLong(selectedLinkType.split(":")[1]));
					IssueLinkType issueLinkType = LinkUtil.getIssueLinkType(issueLinkTypeManager, linkTypeId);
					if (issueLinkType == null) {
						velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
					} else {
						// The direction from fixDirection chooses the name shown, and the selected
						// value is rewritten in normal form, so "INWARD:10000" becomes
						// "inward:10000".
						isInwardLink = LinkUtil.fixDirection(issueLinkType, isInwardLink);
						velocityParams.put(LINK_TYPE_NAME, isInwardLink ? issueLinkType.getInward() : 
							   	issueLinkType.getOutward());
						velocityParams.put(SELECTED_LINK_TYPE, 
							   	(isInwardLink ? INWARD : "outward") + ":" + issueLinkType.getId());
					}
				} catch (NumberFormatException e) {
					velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
				}
			}
		}
		velocityParams.put("linkUtil", new com.fenvedex.jmwe.plugins.functions.LinkUtil());
		// Read here but stored last, so it replaces the input default of 1.
		String minLinkedIssues = (String) conditionDescriptor.getArgs().get(MIN_LINKED_ISSUES);
		velocityParams.put(MAX_LINKED_ISSUES, conditionDescriptor.getArgs().get(MAX_LINKED_ISSUES));

		velocityParams.put(GROOVY_EXPRESSION, 
				Utils.decodeTemplate((String) conditionDescriptor.getArgs().get(GROOVY_EXPRESSION)));
		velocityParams.put(CHECK_ALL_LINKED_ISSUES, conditionDescriptor.getArgs().get(CHECK_ALL_LINKED_ISSUES));
		String conditionMode = (String) conditionDescriptor.getArgs().get(CONDITION_MODE);
		velocityParams.put(CONDITION_MODE, conditionMode);
		velocityParams.put(MIN_LINKED_ISSUES, minLinkedIssues);
	}

	@SuppressWarnings("unchecked")
	public Map getDescriptorParams(Map formParams) {
		Map params = new HashMap();
		params.put(SELECTED_LINK_TYPE, extractSingleParam(formParams, SELECTED_LINK_TYPE));
		params.put(MIN_LINKED_ISSUES, extractSingleParam(formParams, MIN_LINKED_ISSUES));
		try {
			params.put(MAX_LINKED_ISSUES, extractSingleParam(formParams, MAX_LINKED_ISSUES));
		} catch (Exception e) {
			params.put(MAX_LINKED_ISSUES, extractSingleParam(formParams, MAX_LINKED_ISSUES));
		}
		try {
			params.put(GROOVY_EXPRESSION, 
					Utils.encodeTemplate(extractSingleParam(formParams, GROOVY_EXPRESSION)));
		} catch (Exception e) {
			// do nothing
		}

		try {
			params.put(CHECK_ALL_LINKED_ISSUES, extractSingleParam(formParams, CHECK_ALL_LINKED_ISSUES));
		} catch (Exception e) {
			params.put(CHECK_ALL_LINKED_ISSUES, "no");
		}

		try {
			params.put(CONDITION_MODE, extractSingleParam(formParams, CONDITION_MODE));
		} catch (Exception e) {
			// do nothing
		}

		return params;
	}

}
