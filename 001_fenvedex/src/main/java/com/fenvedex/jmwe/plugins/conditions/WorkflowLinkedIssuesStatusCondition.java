/*
 * Builds the Velocity template values for a workflow condition that checks the status of linked
 * issues, filtered by link type and optionally by issue type, and saves the submitted form as
 * condition arguments. The chosen statuses are stored as one comma-separated id string under
 * "statuses". getDescriptorParams joins the form's status array into that string, and
 * getSelectedStatusIds splits it back. The view resolves those ids to Status objects sorted by
 * IssueStatusComparator, and it also turns the link type into a direction name and the issue type
 * into a name. The edit path runs input, then view, then replaces the sorted statuses with plain
 * id strings.
 */
package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.comparator.IssueStatusComparator;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.fenvedex.groovy.LinkUtil;
import com.fenvedex.jmwe.plugins.AbstractLicensedWorkflowPluginFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class WorkflowLinkedIssuesStatusCondition extends AbstractLicensedWorkflowPluginFactory implements WorkflowPluginConditionFactory {

	/**
	 * This is the form field for the chosen statuses; the stored argument uses the key "statuses"
	 * instead.
	 */
	private static final String STATUS_ID_PARAM_KEY = "issue_statuses";
	private static final String LINK_TYPE_NAME = "linkTypeName";
	private static final String LINK_TYPES_LIST = "linkTypeList";
	static final String SELECTED_LINK_TYPE = "selectedLinkType";
	static final String INWARD = "inward";
	public static final String SELECTED_ISSUE_TYPE = "selectedIssueType";

	private final IssueLinkTypeManager issueLinkTypeManager;
	private final ConstantsManager constantsManager;

	protected WorkflowLinkedIssuesStatusCondition(ThirdPartyPluginLicenseStorageManager licenseManager,
												  IssueLinkTypeManager issueLinkTypeManager, 
												  ConstantsManager constantsManager) {
		super(licenseManager);
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.constantsManager = constantsManager;
	}

	@Override
	protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
		// This overwrites the sorted Status objects that the view put here, so the edit template
		// gets id strings while the view template gets Status objects.
		velocityParams.put("selectedStatuses", getSelectedStatusIds(descriptor));
	}

	@Override
	protected void getVelocityParamsForInput(Map velocityParams) {
		Collection<Status> statuses = constantsManager.getStatuses();
		// The template gets read-only wrappers around the manager's collections.
		velocityParams.put("statuses", Collections.unmodifiableCollection(statuses));
		velocityParams.put("issueTypeList", Collections.unmodifiableCollection(constantsManager.getAllIssueTypeObjects()));
		velocityParams.put(LINK_TYPES_LIST, LinkUtil.getIssueLinkTypes(issueLinkTypeManager));
		velocityParams.put("linkUtil", new com.fenvedex.jmwe.plugins.functions.LinkUtil());
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
		Collection<String> selectedStatusIds = getSelectedStatusIds(descriptor);
		// A LinkedList is used so the collection can be cast to List for sorting.
		Collection selectedStatuses = new LinkedList();

		for (String statusId : selectedStatusIds) {
			// Each stored id is resolved to its Status, and the stored order is then replaced by
			// the comparator's order.
			selectedStatuses.add(constantsManager.getStatusObject(statusId));
		}
		Collections.sort((List) selectedStatuses, new IssueStatusComparator());
		velocityParams.put("selectedStatuses", Collections.unmodifiableCollection(selectedStatuses));
		if (!(descriptor instanceof ConditionDescriptor)) {
			throw new IllegalArgumentException("Descriptor must be a ConditionDescriptor.");
		}
		ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
		String selectedLinkType = (String) conditionDescriptor.getArgs().get(SELECTED_LINK_TYPE);
		velocityParams.put(SELECTED_LINK_TYPE, selectedLinkType);
		// There is no "any" case here, so "*:*" fails the number parse and is shown as an invalid
		// link type.
		if (!StringUtils.isBlank(selectedLinkType)) {
			boolean isInwardLink = selectedLinkType.split(":")[0].equalsIgnoreCase(INWARD);
			try {
				Long linkTypeId = new Long(Long.parseLong(selectedLinkType.split(":")[1]));
				IssueLinkType issueLinkType = LinkUtil.getIssueLinkType(issueLinkTypeManager, linkTypeId);
				if (issueLinkType == null) {
					velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
				} else {
					isInwardLink = LinkUtil.fixDirection(issueLinkType, isInwardLink);
					// The name comes from the direction returned by fixDirection, and the selected
					// value is normalized to "inward:id" or "outward:id".
					velocityParams.put(LINK_TYPE_NAME, isInwardLink ? issueLinkType.getInward() : issueLinkType.getOutward());
					velocityParams.put(SELECTED_LINK_TYPE, (isInwardLink ? INWARD : "outward") + ":" + issueLinkType.getId());
				}
			} catch (NumberFormatException e) {
				velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
			}
		}

		String selectedIssueType = (String)conditionDescriptor.getArgs().get(SELECTED_ISSUE_TYPE);
		velocityParams.put(SELECTED_ISSUE_TYPE, selectedIssueType);
		// A blank issue type gives a null display name, while an id that the manager can't find
		// gives an italic "Invalid Issue Type" marker.
		if (StringUtils.isBlank(selectedIssueType)){
			velocityParams.put("selectedIssueTypeNameHtml", null);
		} else {
			IssueType issueType = constantsManager.getIssueType(selectedIssueType);
			if (issueType == null) {
				velocityParams.put("selectedIssueTypeNameHtml", "<i>Invalid Issue Type</i>");
			} else {
				velocityParams.put("selectedIssueTypeNameHtml", issueType.getName());
			}
		}
		velocityParams.put("linkUtil", new com.fenvedex.jmwe.plugins.functions.LinkUtil());
	}

	@SuppressWarnings("unchecked")
	public Map getDescriptorParams(Map conditionParams) {
		Map params = new HashMap();
		// The multi-select form posts its chosen statuses as a String array.
		String[] statusIds = (String[]) conditionParams.get(STATUS_ID_PARAM_KEY);
		if (statusIds != null) {
			StringBuilder statIds = new StringBuilder();
			for (String statusId : statusIds) {
				statIds.append(statusId).append(",");
			}
			// Each id is written with a trailing comma and the last character is then cut, so
			// ["1","3"] becomes "1,3," and then "1,3".
			params.put("statuses", statIds.substring(0, statIds.length() - 1));
			// add selected link type to data
			params.put(SELECTED_LINK_TYPE, extractSingleParam(conditionParams, SELECTED_LINK_TYPE));
			try {
				// The issue type is optional; if it can't be read, an empty string is stored.
				params.put(SELECTED_ISSUE_TYPE, extractSingleParam(conditionParams, SELECTED_ISSUE_TYPE));
			} catch (Exception e) {
				params.put(SELECTED_ISSUE_TYPE, "");
			}
			return params;
		}

		// This is reached only when the form sent no status array at all.
		throw new IllegalArgumentException("Please select at least one status.");
	}

	@SuppressWarnings("unchecked")
	private Collection<String> getSelectedStatusIds(AbstractDescriptor descriptor) {
		Collection<String> selectedStatusIds = new LinkedList<String>();
		if (!(descriptor instanceof ConditionDescriptor)) {
			throw new IllegalArgumentException("Descriptor must be a ConditionDescriptor.");
		}
		ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
		String statuses = (String) conditionDescriptor.getArgs().get("statuses");
		// StringTokenizer skips empty pieces, so "1,,3" yields only "1" and "3".
		StringTokenizer st = new StringTokenizer(statuses, ",");
		while (st.hasMoreTokens()) {
			selectedStatusIds.add(st.nextToken());
		}
		return selectedStatusIds;
	}

}
