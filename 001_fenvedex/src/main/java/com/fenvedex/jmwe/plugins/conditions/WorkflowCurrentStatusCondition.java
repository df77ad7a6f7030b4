/*
 * Configures a current-status condition in the workflow editor. getDescriptorParams turns the
 * submitted status ids and the not option into the stored arguments jira.previousstatus
 * (comma-separated ids) and jira.not. The Velocity parameter methods read those arguments back to
 * render the input, view and edit screens. getSelectedStatusIds parses the stored value and is
 * static, so the runtime condition reuses the same parsing. The edit screen combines the input
 * data (all statuses of the workflow) with the view data, then overrides selectedStatuses with
 * plain ids.
 */
package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.comparator.IssueStatusComparator;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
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

import webwork.action.ActionContext;
import webwork.action.factory.ParameterMap;

/**
 * Factory for the current status condition plugin module.
 */
@SuppressWarnings("rawtypes")
public class WorkflowCurrentStatusCondition extends AbstractLicensedWorkflowPluginFactory implements WorkflowPluginConditionFactory {

	/**
	 * Form field name that carries the selected status ids.
	 */
	private static final String STATUS_ID_PARAM_KEY = "issue_statuses";

	private final WorkflowManager wm;
	private final ConstantsManager constantsManager;

	protected WorkflowCurrentStatusCondition(final ThirdPartyPluginLicenseStorageManager licenseManager, final WorkflowManager wm, final ConstantsManager constantsManager) {
		super(licenseManager);
		this.wm = wm;
		this.constantsManager = constantsManager;
	}

	protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);

		// Replaces the sorted Status objects set by the view step with plain id strings, so the
		// edit form receives ids.
		velocityParams.put("selectedStatuses", getSelectedStatusIds(descriptor));
	}

	@SuppressWarnings("unchecked")
	protected void getVelocityParamsForInput(Map velocityParams) {
		ActionContext ctx = ActionContext.getContext();
		ParameterMap pm = (ParameterMap) ctx.get("webwork.action.ActionContext.parameters");
		// The workflow name comes from the current web request parameters, and only its first
		// value is used.
		String workflowName = ((String[])pm.get("workflowName"))[0];

		// A draft, if one exists, takes precedence, so statuses that appear only in the
		// unpublished draft are offered.
		JiraWorkflow workflow = wm.getDraftWorkflow(workflowName);
		if (workflow == null) {
			workflow = wm.getWorkflow(workflowName);
		}

		// get status list associated with workflow
		List<Status> statuses = workflow.getLinkedStatusObjects();
		Collections.sort(statuses, new IssueStatusComparator());

		velocityParams.put("statusList", statuses);
	}

	protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
		final ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
		final String statusString = (String) conditionDescriptor.getArgs().get("jira.previousstatus");

		final Collection<String> selectedStatusIds = getSelectedStatusIds(descriptor);

		final List selectedStatuses = new LinkedList();
		for (String statusId : selectedStatusIds) {
			// Each stored id is resolved to a Status object so the view can list them sorted by
			// IssueStatusComparator.
			selectedStatuses.add(constantsManager.getStatusObject(statusId));
		}

		Collections.sort(selectedStatuses, new IssueStatusComparator());

		velocityParams.put("selectedStatuses", Collections.unmodifiableCollection(selectedStatuses));

		String not = (String) conditionDescriptor.getArgs().get("jira.not");
		velocityParams.put("not", not);
	}

	@SuppressWarnings("unchecked")
	public Map getDescriptorParams(final Map formParams) {
		final Map<String, String> params = new HashMap<String, String>();
		final String[] statusIds = (String[]) formParams.get(STATUS_ID_PARAM_KEY);
		if (statusIds != null) {
			StringBuilder statIds = new StringBuilder();
			for (String statusId : statusIds) {
				statIds.append(statusId).append(",");
			}
			// Each id is followed by a comma, so the last character is dropped: ids 1 and 3 give
			// "1,3".
			params.put("jira.previousstatus", statIds.substring(0, statIds.length() - 1));
			
			/* Additional property that will allow for a NOT option. */
			try {
				String notString = extractSingleParam(formParams, "not");
				params.put("jira.not", notString);
			} catch (IllegalArgumentException e) {
				// If extractSingleParam rejects the not field, the option defaults to "no".
				params.put("jira.not", "no");
			}
			return params;
		} else {
			// Saving with no status selected is rejected with this message.
			throw new IllegalArgumentException("Please select at least one status.");
		}
	}

	private Collection<String> getSelectedStatusIds(AbstractDescriptor descriptor) {
		// Only condition descriptors carry the arguments read here; any other descriptor is
		// rejected.
		if (!(descriptor instanceof ConditionDescriptor)) {
			throw new IllegalArgumentException("Descriptor must be a ConditionDescriptor.");
		}

		final ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
		return getSelectedStatusIds(conditionDescriptor.getArgs(), constantsManager);
	}

	static Collection<String> getSelectedStatusIds(Map args, ConstantsManager constantsManager) {
		final Collection<String> selectedStatusIds = new LinkedList<String>();
		final String statuses = (String) args.get("jira.previousstatus");
		// A value made only of digits and commas is split into ids, and empty tokens are skipped,
		// so "1,,3" gives 1 and 3. Anything else is treated as one status name: "Open" yields that
		// status's id, or an empty collection if no status has that name.
		if (statuses.matches("[0-9,]+")) {
			StringTokenizer st = new StringTokenizer(statuses, ",");
			while (st.hasMoreTokens()) {
				selectedStatusIds.add(st.nextToken());
			}
		} else {
			Status s = constantsManager.getStatusByName(statuses);
			if (s != null) {
				selectedStatusIds.add(s.getId());
			}
		}

		return selectedStatusIds;
	}
}
