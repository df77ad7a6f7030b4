/*
 * Configures a workflow validator over the statuses of linked issues, turning form input into
 * descriptor arguments and stored arguments back into template parameters for the input, view and
 * edit screens. Selected statuses are stored as one comma-joined string of status IDs under
 * "statuses", alongside an optional issue type, a condition mode and an error message. The view
 * path resolves those IDs through the constants manager. The edit path fills the input lists, then
 * the view values, then replaces the resolved statuses with the raw IDs.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.comparator.IssueStatusComparator;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Checks the status of linked issues against the selected statuses.
 **/
public class WorkflowLinkedIssuesStatusValidator extends BaseWorkflowValidator {

    public static final String ERROR_MESSAGE = "errorMessage";
    private static final String STATUS_ID_PARAM_KEY = "issue_statuses";
    static final String INWARD = "inward";
    /**
     * Supplies every status and issue type for the input screen and resolves stored status and
     * issue type IDs for display.
     */
    private final ConstantsManager constantsManager;

    public WorkflowLinkedIssuesStatusValidator(PluginLicenseManager pluginLicenseManager,
                                               IssueLinkTypeManager issueLinkTypeManager,
                                               ConstantsManager constantsManager,
                                               ExecutionLogsService executionLogsService) {
        super(pluginLicenseManager, issueLinkTypeManager, executionLogsService);
        this.constantsManager = constantsManager;
    }

    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);

        // Order matters: the view step has already put sorted Status objects under
        // "selectedStatuses", and this put overwrites them with the stored ID strings.
        velocityParams.put("selectedStatuses", getSelectedStatusIds(descriptor));
    }

    @Override
    protected void getVelocityParamsForInput(Map velocityParams) {
        final Collection<Status> statuses = constantsManager.getStatuses();
        velocityParams.put("statuses", Collections.unmodifiableCollection(statuses));
        velocityParams.put("issueTypeList", Collections.unmodifiableCollection(constantsManager.getAllIssueTypeObjects()));
        super.getVelocityParamsForInput(velocityParams);
    }

    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        Collection<String> selectedStatusIds = getSelectedStatusIds(descriptor);
        List selectedStatuses = new LinkedList();

        List invalidStatuses = new LinkedList();
        // IDs that no longer resolve to a status are kept apart under "invalidStatuses" rather
        // than dropped, so the view can still show them.
        for (String statusId : selectedStatusIds) {
            Status status = constantsManager.getStatus(statusId);
            if (status != null) {
                selectedStatuses.add(status);
            } else {
                invalidStatuses.add(statusId);
            }
        }
        // Only the resolved Status objects are sorted; invalid IDs keep their stored order.
        Collections.sort(selectedStatuses, new IssueStatusComparator());
        velocityParams.put("selectedStatuses", Collections.unmodifiableCollection(selectedStatuses));
        velocityParams.put("invalidStatuses", invalidStatuses);

        if (!(descriptor instanceof ValidatorDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a ValidatorDescriptor.");
        }
        ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
        String mode = (String) validatorDescriptor.getArgs().get("conditionMode");
        // Descriptors saved without a mode display as "all-in-status", the same value used when
        // saving fails to extract a mode.
        if(mode == null) {
            mode = "all-in-status";
        }
        velocityParams.put("conditionMode", mode);
        final String selectedIssueType = (String) validatorDescriptor.getArgs().get("selectedIssueType");
        velocityParams.put("selectedIssueType", selectedIssueType);
        // A blank issue type yields a null name, while an ID that no longer resolves yields an
        // HTML placeholder in place of the name.
        if (StringUtils.isBlank(selectedIssueType)) {
            velocityParams.put("selectedIssueTypeNameHtml", null);
       } else {
            IssueType issueType = constantsManager.getIssueType(selectedIssueType);
            if (issueType == null) {
                velocityParams.put("selectedIssueTypeNameHtml", "<i>Invalid Issue Type</i>");
            } else {
                velocityParams.put("selectedIssueTypeNameHtml", issueType.getName());
            }
        }
        velocityParams.put(ERROR_MESSAGE, validatorDescriptor.getArgs().get(ERROR_MESSAGE));
        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map getDescriptorParams(Map formParams) {
        Map<String, String> params = super.getDescriptorParams(formParams);

        // A missing status array rejects the whole form with an IllegalArgumentException before
        // the issue type, mode or error message is stored.
        String[] statusIds = (String[]) formParams.get(STATUS_ID_PARAM_KEY);
        if (statusIds != null) {
            StringBuilder statIds = new StringBuilder();
            for (String statusId : statusIds) {
                statIds.append(statusId).append(",");
            }
            // Each ID is followed by a comma, so the last character is cut: {"1","3"} builds
            // "1,3," and stores "1,3".
            params.put("statuses", statIds.substring(0, statIds.length() - 1));
            try {

                // If extracting the issue type throws, an empty string is stored, which the view
                // then treats as blank.
                params.put("selectedIssueType", extractSingleParam(formParams, "selectedIssueType"));
            } catch (Exception e) {
                params.put("selectedIssueType", "");
            }
            try {
                params.put("conditionMode", extractSingleParam(formParams, "conditionMode"));
            } catch (Exception e) {
                params.put("conditionMode", "all-in-status");
            }

        } else {
            throw new IllegalArgumentException("Please select at least one status.");
        }
        // Unlike the other fields, a failure to extract the error message is not caught and
        // propagates to the caller.
        String strErrorMessage = extractSingleParam(formParams, ERROR_MESSAGE);
        params.put(ERROR_MESSAGE, strErrorMessage);

        return params;
    }


    private Collection<String> getSelectedStatusIds(AbstractDescriptor descriptor) {
        Collection<String> selectedStatusIds = new LinkedList<String>();
        if (!(descriptor instanceof ValidatorDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a ValidatorDescriptor.");
        }
        ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
        String statuses = (String) validatorDescriptor.getArgs().get("statuses");
        // StringTokenizer skips empty tokens, so a stored value of "1,,3" yields the IDs 1 and 3
        // in their stored order.
        StringTokenizer st = new StringTokenizer(statuses, ",");
        while (st.hasMoreTokens()) {
            selectedStatusIds.add(st.nextToken());
        }
        return selectedStatusIds;

    }



}
