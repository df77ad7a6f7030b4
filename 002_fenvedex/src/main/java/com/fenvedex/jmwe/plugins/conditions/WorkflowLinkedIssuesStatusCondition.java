/*
 * Configures a workflow condition on the statuses of linked issues, with an optional issue type
 * and a mode that defaults to "all-in-status". On save, the status ids chosen in the form are
 * joined into one comma-separated "statuses" argument, and getSelectedStatusIds splits it again
 * for viewing and editing. Viewing looks up each id through ConstantsManager, sorts the known
 * statuses, lists unknown ids apart, and resolves the issue type id to a display name. Edit
 * screens combine the full status and issue type lists with the view values, then swap the
 * selected statuses for raw ids.
 */
package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.comparator.IssueStatusComparator;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class WorkflowLinkedIssuesStatusCondition extends BaseWorkflowCondition implements WorkflowPluginConditionFactory{

    /**
     * This is the form field carrying the chosen status ids, and it differs from the "statuses"
     * argument key used for storage.
     */
    private static final String STATUS_ID_PARAM_KEY = "issue_statuses";

    static final String INWARD = "inward";
    public static final String SELECTED_ISSUE_TYPE = "selectedIssueType";
    
    public static final String CONDITION_MODE = "conditionMode";
    
    /**
     * Supplies the full lists of statuses and issue types, and looks up single ones by id.
     */
    private final ConstantsManager constantsManager;

    protected WorkflowLinkedIssuesStatusCondition(PluginLicenseManager licenseManager, IssueLinkTypeManager issueLinkTypeManager,
            ConstantsManager constantsManager, ExecutionLogsService executionLogsService) {
        super(licenseManager, issueLinkTypeManager, executionLogsService);
        this.constantsManager = constantsManager;
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForEdit(velocityParams, descriptor);
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
        // Runs after the view step and replaces its sorted Status objects under "selectedStatuses"
        // with the raw id strings in stored order, so the edit template also sees unknown ids.
        velocityParams.put("selectedStatuses", getSelectedStatusIds(descriptor));
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        super.getVelocityParamsForInput(velocityParams);
        final Collection<Status> statuses = constantsManager.getStatuses();
        // Read-only views, so template code cannot change these collections through the params.
        velocityParams.put("statuses", Collections.unmodifiableCollection(statuses));

        velocityParams.put("issueTypeList", Collections.unmodifiableCollection(constantsManager.getAllIssueTypeObjects()));
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForView(velocityParams, descriptor);
        // Ids come back in stored order with duplicates kept, for example "1,3,3" gives three ids.
        Collection<String> selectedStatusIds = getSelectedStatusIds(descriptor);
        List<Status> selectedStatuses = new LinkedList<Status>();
        List<String> invalidStatuses = new LinkedList<String>();
        for (String statusId : selectedStatusIds) {
            // An unknown id is detected by a null result, not by an exception.
            final Status status = constantsManager.getStatus(statusId);
            if (status != null) {
                selectedStatuses.add(status);
            } else {
                // unknown status ids are recorded as invalid
                invalidStatuses.add(statusId);
            }
        }
        // Known statuses are shown in IssueStatusComparator order rather than selection order,
        // while invalid ids keep their stored order.
        Collections.sort(selectedStatuses, new IssueStatusComparator());
        velocityParams.put("selectedStatuses", Collections.unmodifiableCollection(selectedStatuses));
        velocityParams.put("invalidStatuses", invalidStatuses);
        
        // getSelectedStatusIds has already made the same check, so a non-condition descriptor
        // fails there first.
        if (!(descriptor instanceof ConditionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a ConditionDescriptor.");
        }else{
            ConditionDescriptor conditionDescriptor = (ConditionDescriptor)descriptor;
            
            String mode = (String)conditionDescriptor.getArgs().get(CONDITION_MODE);
            // Conditions saved without a mode are shown with the same default that
            // getDescriptorParams stores when the form lacks one.
            if(mode == null)
                mode = "all-in-status";
            
            velocityParams.put(CONDITION_MODE, mode);
            
            String selectedIssueType = (String)conditionDescriptor.getArgs().get(SELECTED_ISSUE_TYPE);
            
            velocityParams.put(SELECTED_ISSUE_TYPE, selectedIssueType);
            
            // A blank id means no issue type filter and gives a null name. A non-blank id is
            // looked up, and an unknown one is shown as fixed markup.
            if(StringUtils.isBlank(selectedIssueType))
                velocityParams.put("selectedIssueTypeNameHtml", null);
            else{
                IssueType issueType = constantsManager.getIssueType(selectedIssueType);
                if(issueType == null){
                    velocityParams.put("selectedIssueTypeNameHtml", "<i>Invalid Issue Type</i>");
                }else{
                    velocityParams.put("selectedIssueTypeNameHtml", issueType.getName());
                }
            }
        }
    }

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> conditionParams) {
        Map<String, String> params = new HashMap<String, String>();
        // The multi-select arrives as a String array; when it is absent, the method ends in the
        // exception at the bottom.
        String[] statusIds = (String[]) conditionParams.get(STATUS_ID_PARAM_KEY);
        if (statusIds != null) {
            StringBuilder statIds = new StringBuilder();

            // For example, {"1","3","10001"} builds "1,3,10001," here.
            for(String statusId: statusIds)
                    statIds.append(statusId).append(",");

            // Removes the trailing comma, giving "1,3,10001" for the example above.
            params.put("statuses", statIds.substring(0, statIds.length() - 1));
            try {
                params.put(SELECTED_ISSUE_TYPE, extractSingleParam(conditionParams, SELECTED_ISSUE_TYPE));
            } catch (Exception e) {
                // A missing issue type is saved as an empty string, which the view step treats as
                // blank, meaning no filter.
                params.put(SELECTED_ISSUE_TYPE, "");
            }
            try {
                params.put(CONDITION_MODE, extractSingleParam(conditionParams, CONDITION_MODE));
            } catch (Exception e) {
                // Falls back to the same mode default that the view step shows.
                params.put(CONDITION_MODE, "all-in-status");
            }
            // Base-class parameters go in last and override any matching keys.
            params.putAll(super.getDescriptorParams(conditionParams));
            return params;
        }
        // Reached only when the form carried no status array.
        throw new IllegalArgumentException("Please select at least one status.");
    }

    private Collection<String> getSelectedStatusIds(AbstractDescriptor descriptor) {
        Collection<String> selectedStatusIds = new LinkedList<String>();
        if (!(descriptor instanceof ConditionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a ConditionDescriptor.");
        } else {
            ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
            String statuses = (String) conditionDescriptor.getArgs().get("statuses");
            // Splits on commas; StringTokenizer treats consecutive commas as one separator, so
            // "1,,3" yields "1" and "3" and never an empty id.
            StringTokenizer st = new StringTokenizer(statuses, ",");
            while (st.hasMoreTokens()) {
                selectedStatusIds.add(st.nextToken());
            }
            return selectedStatusIds;
        }
    }
}
