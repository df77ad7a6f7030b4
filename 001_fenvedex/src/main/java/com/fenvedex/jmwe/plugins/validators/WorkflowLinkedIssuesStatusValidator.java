/*
 * Provides configuration for a validator that checks the statuses of linked issues: a set of
 * status ids, a link type with direction, an optional issue type and an error message. The status
 * ids are stored as one comma-separated "statuses" argument. getSelectedStatusIds splits it for
 * both the view, which resolves the ids to sorted Status objects, and the edit screen, which uses
 * the raw ids. The input step lists all statuses, issue types and link types. getDescriptorParams
 * refuses to save when the form sends no status array.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.comparator.IssueStatusComparator;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.fenvedex.groovy.LinkUtil;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class WorkflowLinkedIssuesStatusValidator extends BaseWorkflowValidator
{
    public static final String ERROR_MESSAGE = "errorMessage";
	private static final String STATUS_ID_PARAM_KEY = "issue_statuses";
    private static final String LINK_TYPE_NAME = "linkTypeName";
    private static final String LINK_TYPES_LIST = "linkTypeList";
    static final String SELECTED_LINK_TYPE ="selectedLinkType";
    static final String INWARD = "inward";

	private final IssueLinkTypeManager issueLinkTypeManager;
	private final ConstantsManager constantsManager;
	
    public WorkflowLinkedIssuesStatusValidator(ThirdPartyPluginLicenseStorageManager licenseManager, IssueLinkTypeManager issueLinkTypeManager, ConstantsManager constantsManager)
	{
        super(licenseManager);
        this.issueLinkTypeManager = issueLinkTypeManager;
		this.constantsManager = constantsManager;
	}

	/**
	 * The order matters. The view step stores sorted Status objects under "selectedStatuses", and
	 * this last put replaces them with the raw id strings that the edit form expects.
	 */
	protected void getVelocityParamsForEdit(final Map velocityParams, final AbstractDescriptor descriptor)
    {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
		velocityParams.put("selectedStatuses", getSelectedStatusIds(descriptor));
	}

	protected void getVelocityParamsForInput(final Map velocityParams)
    {
		// All statuses and issue types are offered so the user can pick from the complete sets.
		final Collection<Status> statuses = constantsManager.getStatuses();
		velocityParams.put("statuses", Collections.unmodifiableCollection(statuses));
        velocityParams.put("issueTypeList", Collections.unmodifiableCollection(constantsManager.getAllIssueTypeObjects()));
		// put all link types in the velocity params for the 'edit' screen.
        velocityParams.put(LINK_TYPES_LIST, LinkUtil.getIssueLinkTypes(issueLinkTypeManager));
        velocityParams.put("linkUtil", new com.fenvedex.jmwe.plugins.functions.LinkUtil());
	}

	protected void getVelocityParamsForView(final Map velocityParams, AbstractDescriptor descriptor)
    {
		// Each stored id is looked up as a Status object so the view can show names rather than
		// ids.
		final Collection<String> selectedStatusIds = getSelectedStatusIds(descriptor);
		final List selectedStatuses = new LinkedList<>();

        for (final String statusId : selectedStatusIds)
        {
            selectedStatuses.add(constantsManager.getStatusObject(statusId));
        }

		// sort the collection of statuses
		Collections.sort(selectedStatuses, new IssueStatusComparator());

        velocityParams.put("selectedStatuses", Collections.unmodifiableCollection(selectedStatuses));
		// This check is already done inside getSelectedStatusIds, which runs before it, so a wrong
		// descriptor type has failed by this point.
		if (!(descriptor instanceof ValidatorDescriptor))
			throw new IllegalArgumentException("Descriptor must be a ValidatorDescriptor.");

		ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;

		// get the selected link type
		String selectedLinkType = (String) validatorDescriptor.getArgs().get(SELECTED_LINK_TYPE);

        velocityParams.put(SELECTED_LINK_TYPE, selectedLinkType);

        // This decodes the selection like the issue-linking validator but has no "*:*" case. "*:*"
        // reaches Long.parseLong("*"), throws NumberFormatException and is shown as an invalid
        // link type.
        if (!StringUtils.isBlank(selectedLinkType)) {
            boolean isInwardLink = selectedLinkType.split(":")[0].equalsIgnoreCase(INWARD);
            try {
                Long linkTypeId = new Long(Long.parseLong(selectedLinkType.split(":")[1]));
                IssueLinkType issueLinkType = LinkUtil.getIssueLinkType(issueLinkTypeManager, linkTypeId);
                if (issueLinkType == null) {
                    velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
                } else {
                    // The direction returned by LinkUtil.fixDirection picks the description shown
                    // and is written back into the normalized selection.
                    isInwardLink = LinkUtil.fixDirection(issueLinkType, isInwardLink);
                    velocityParams.put(LINK_TYPE_NAME, isInwardLink ? issueLinkType.getInward() : issueLinkType.getOutward());
                    velocityParams.put(SELECTED_LINK_TYPE, (isInwardLink ? INWARD : "outward") + ":" + issueLinkType.getId());
                }
            } catch (NumberFormatException e) {
                velocityParams.put(LINK_TYPE_NAME, "<i>invalid link type</i>");
            }
        }

        String selectedIssueType = (String) validatorDescriptor.getArgs().get("selectedIssueType");

        velocityParams.put("selectedIssueType", selectedIssueType);

        // A blank issue type gives a null display name. An id with no matching issue type gives
        // the "Invalid Issue Type" placeholder.
        if (StringUtils.isBlank(selectedIssueType))
        {
            velocityParams.put("selectedIssueTypeNameHtml", null);
        } else
        {
            final IssueType issueType = constantsManager.getIssueType(selectedIssueType);

            if (issueType == null)
            {
                velocityParams.put("selectedIssueTypeNameHtml", "<i>Invalid Issue Type</i>");
            } else
            {
                velocityParams.put("selectedIssueTypeNameHtml", issueType.getName());
            }
        }

		// also show the error message
		velocityParams.put(ERROR_MESSAGE, validatorDescriptor.getArgs().get(ERROR_MESSAGE));

        velocityParams.put("linkUtil", new com.fenvedex.jmwe.plugins.functions.LinkUtil());

		// Get common parameters from super
        super.getVelocityParamsForView(velocityParams, descriptor);
	}

	public Map getDescriptorParams(final Map formParams)
    {
		final Map params = super.getDescriptorParams(formParams);

		// The form sends the chosen statuses as a String array under "issue_statuses". A null
		// array means nothing was selected.
		final String[] statusIds = (String[]) formParams.get(STATUS_ID_PARAM_KEY);
        if (statusIds != null)
        {
            // The ids are joined with commas and the trailing comma is cut off. For example,
            // ["1","3"] becomes "1,3," and then "1,3".
            final StringBuilder statIds = new StringBuilder();
            for (String statusId : statusIds)
            {
                statIds.append(statusId).append(",");
            }
            params.put("statuses", statIds.substring(0, statIds.length() - 1));

            // The link type and the error message are required. The issue type is optional and is
            // stored as "" when it cannot be extracted.
            params.put(SELECTED_LINK_TYPE, extractSingleParam(formParams, SELECTED_LINK_TYPE));

            try
            {
                params.put("selectedIssueType", extractSingleParam(formParams, "selectedIssueType"));
            }
            catch (Exception e)
            {
                params.put("selectedIssueType", "");
            }
            final String strErrorMessage = extractSingleParam(formParams, "errorMessage");
            params.put(ERROR_MESSAGE, strErrorMessage);
            return params;
        }
        // This message is what the user sees when no status is selected.
        throw new IllegalArgumentException("Please select at least one status.");
	}

	private Collection<String> getSelectedStatusIds(AbstractDescriptor descriptor)
    {
		final Collection<String> selectedStatusIds = new LinkedList<>();
		if (!(descriptor instanceof ValidatorDescriptor))
			throw new IllegalArgumentException("Descriptor must be a ValidatorDescriptor.");

		ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
		String statuses = (String)validatorDescriptor.getArgs().get("statuses");
		// StringTokenizer skips empty tokens, so "1,,3" yields only "1" and "3".
		StringTokenizer st = new StringTokenizer(statuses,",");
		while (st.hasMoreTokens())
			selectedStatusIds.add(st.nextToken());
		
		return selectedStatusIds;
	}
}
