/*
 * Acts as the factory for a condition that compares the issue's current status with a chosen set
 * of statuses, supplying parameters for its input, edit and view screens. The input screen lists
 * statuses linked to the workflow being edited, preferring its draft. When no workflow name comes
 * with the request, it lists every status instead. The chosen ids are saved comma-separated under
 * jira.previousstatus together with a jira.not flag. getSelectedStatusIds reads that value back
 * for the edit and view screens, and the view lists ids that no longer resolve to a status
 * separately as invalid.
 */
package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.comparator.IssueStatusComparator;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;

import webwork.action.ActionContext;
import webwork.action.factory.ParameterMap;

public class WorkflowCurrentStatusCondition
    extends BaseWorkflowCondition
    implements WorkflowPluginConditionFactory
{
    /**
     * This is the form field holding the selected status ids. It arrives as a String array with
     * one entry per selection.
     */
    private static final String STATUS_ID_PARAM_KEY = "issue_statuses";

    private final WorkflowManager workflowManager;
	private final ConstantsManager constantsManager;

	protected WorkflowCurrentStatusCondition(final PluginLicenseManager licenseManager,
			WorkflowManager workflowManager, ConstantsManager constantsManager,
			ExecutionLogsService executionLogsService) {
        super(licenseManager, executionLogsService);
        this.workflowManager = workflowManager;
        this.constantsManager = constantsManager;
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
    {
        // Edit reuses the input list and the view parameters. It then replaces selectedStatuses,
        // which the view set to sorted Status objects, with the plain id collection.
        super.getVelocityParamsForEdit(velocityParams, descriptor);
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
        velocityParams.put("selectedStatuses", getSelectedStatusIds(descriptor));
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams)
    {
		ActionContext ctx = ActionContext.getContext();
    	ParameterMap pm = (ParameterMap) ctx.get("webwork.action.ActionContext.parameters");
    	// The request parameter map may be absent, in which case workflowName stays null and all
    	// statuses are offered. Only the first value of the workflowName parameter is used.
    	String[] workflowName = (String[]) Optional.ofNullable(pm).map(x -> x.get("workflowName")).orElse(null);
        List<Status> statuses;
        if (workflowName != null && !workflowName[0].isEmpty()) {
            // Prefer the draft workflow, falling back to the active one.
            JiraWorkflow workflow = workflowManager.getDraftWorkflow(workflowName[0]);
            if (workflow == null)
                workflow = workflowManager.getWorkflow(workflowName[0]);

            statuses = workflow.getLinkedStatusObjects();
        } else {
            // The constants are copied into a new ArrayList so they can be sorted in place below.
            statuses = new ArrayList<Status>(ComponentAccessor.getConstantsManager().getStatuses());
        }

		// Both branches end in the same IssueStatusComparator ordering before the list reaches the
		// template.
		Collections.sort(statuses, new IssueStatusComparator());
        velocityParams.put("statusList", statuses);
    }

    @Override
    @SuppressWarnings({ "unchecked" })
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
    {
        super.getVelocityParamsForView(velocityParams, descriptor);

        ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;

        Collection<String> selectedStatusIds = getSelectedStatusIds(descriptor);
        Collection selectedStatuses = new LinkedList();
        Collection invalidStatuses = new LinkedList();

        // Each stored id is looked up. Ids with no matching status are passed on unchanged in
        // invalidStatuses so the view can show them.
        for (String statusId : selectedStatusIds) {
			Status status = constantsManager.getStatus(statusId);
            if (status != null) {
				selectedStatuses.add(status);
            }
            else {
                invalidStatuses.add(statusId);
            }
        }

		// The cast to List holds because selectedStatuses was created as a LinkedList.
		Collections.sort((List<Status>) selectedStatuses, new IssueStatusComparator());
        velocityParams.put("invalidStatuses", invalidStatuses);
        velocityParams.put("selectedStatuses", Collections.unmodifiableCollection(selectedStatuses));

        // jira.not is the negation flag saved by getDescriptorParams, which is either the form
        // value or "no".
        String not = (String) conditionDescriptor.getArgs().get("jira.not");
        velocityParams.put("not", not);
    }

    @SuppressWarnings({ "unchecked" })
    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> formParams)
    {
        Map<String, String> params = new HashMap<String, String>();
        String[] statusIds = (String[]) formParams.get(STATUS_ID_PARAM_KEY);

        // The ids are joined and the trailing comma is dropped, so {"1","3"} is saved as "1,3". A
        // form with no status field is rejected.
        if (statusIds != null) {
            StringBuilder statIds = new StringBuilder();
            for (String statusId : statusIds)
            {
                statIds.append(statusId).append(",");
            }

            params.put("jira.previousstatus", statIds.substring(0, statIds.length() - 1));
        }
        else {
            throw new IllegalArgumentException("Please select at least one status.");
        }

        // Whether the condition is negated; defaults to "no" when the form sends no single value.
        try {
            // If no single "not" value is sent, extractSingleParam throws IllegalArgumentException
            // and the flag falls back to "no".
            String notString = extractSingleParam(formParams, "not");
            params.put("jira.not", notString);
        }
        catch (IllegalArgumentException ex) {
            params.put("jira.not", "no");
        }

		// The parent parameters are merged last, so any key they share with the ones set here
		// overrides them.
		params.putAll(super.getDescriptorParams(formParams));
        return params;
    }

    @SuppressWarnings("unchecked")
    private Collection<String> getSelectedStatusIds(AbstractDescriptor descriptor)
    {
        if (!(descriptor instanceof ConditionDescriptor))
        {
            throw new IllegalArgumentException("Descriptor must be a ConditionDescriptor.");
        }
        ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
		return getSelectedStatusIds(conditionDescriptor.getArgs(), constantsManager);
	}

	/**
	 * A value made only of digits and commas is split into ids, so "1,3" gives [1, 3] and empty
	 * tokens are skipped. Any other value is treated as a single status name and resolved to its
	 * id, and an unknown name yields an empty collection.
	 */
	static Collection<String> getSelectedStatusIds(Map<String, Object> args, ConstantsManager constantsManager) {
		Collection<String> selectedStatusIds = new LinkedList<String>();
        String statuses = (String) args.get("jira.previousstatus");

        // Either a comma-separated list of status ids or a single status name.
        if (statuses.matches("[0-9,]+")) {
			StringTokenizer st = new StringTokenizer(statuses, ",");
			while (st.hasMoreTokens()) {
				selectedStatusIds.add(st.nextToken());
			}
        }
        else {
			Status status = constantsManager.getStatusByName(statuses);
            if (status != null) {
                selectedStatusIds.add(status.getId());
            }
        }
        return selectedStatusIds;
    }
}
