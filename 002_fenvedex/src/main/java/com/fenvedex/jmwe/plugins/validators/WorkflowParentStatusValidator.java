package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Factory of ParentStatusValidator: the parent's statuses are kept by name, separated by "@@", in
 * "jira.parentstatuses".
 */
public class WorkflowParentStatusValidator extends BaseWorkflowValidator {
    public static final String PARENT_STATUSES = "jira.parentstatuses";
    public static final String ERROR_MESSAGE = "errorMessage";
    private static final String STATUS_ID_PARAM_KEY = "issue_statuses";
    private static final String SEPARATOR = "@@";

    private final ConstantsManager constantsManager;

    public WorkflowParentStatusValidator(PluginLicenseManager licenseManager, ConstantsManager constantsManager,
                                         ExecutionLogsService executionLogsService) {
        super(licenseManager, executionLogsService);
        this.constantsManager = constantsManager;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        velocityParams.put("statuses", constantsManager.getStatuses());
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // The edit form needs both the statuses to choose from and the current selection.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        Map args = ((ValidatorDescriptor) descriptor).getArgs();
        velocityParams.put("selectedStatuses", getStringSet((String) args.get(PARENT_STATUSES)));
        velocityParams.put(ERROR_MESSAGE, args.get(ERROR_MESSAGE));
        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map getDescriptorParams(Map formParams) {
        Map<String, String> params = super.getDescriptorParams(formParams);
        String[] statusIds = (String[]) formParams.get(STATUS_ID_PARAM_KEY);
        // A form with no status selected has no such parameter, and the configuration is refused.
        if (statusIds == null) {
            throw new IllegalArgumentException("Please select at least one status.");
        }
        StringBuilder names = new StringBuilder();
        // Statuses are stored by name, and an id with no status is stored as the id itself. Every
        // name is followed by the separator, e.g. "Open@@Done@@". getStringSet drops the empty
        // piece that follows the last one.
        for (String statusId : statusIds) {
            Status status = constantsManager.getStatus(statusId);
            names.append(status != null ? status.getName() : statusId).append(SEPARATOR);
        }
        params.put(PARENT_STATUSES, names.toString());
        try {
            params.put(ERROR_MESSAGE, extractSingleParam(formParams, ERROR_MESSAGE));
        } catch (IllegalArgumentException e) {
            // the default message is used
        }
        return params;
    }

    /** The names of a "@@"-separated list, in order, without blanks. */
    public static Set<String> getStringSet(String value) {
        Set<String> set = new LinkedHashSet<>();
        // A null value gives an empty set. The LinkedHashSet keeps the first order and drops
        // repeats, and names are trimmed, e.g. "Open@@ Done @@Open" gives [Open, Done].
        for (String name : StringUtils.splitByWholeSeparator(StringUtils.defaultString(value), SEPARATOR)) {
            if (StringUtils.isNotBlank(name)) {
                set.add(name.trim());
            }
        }
        return set;
    }
}
