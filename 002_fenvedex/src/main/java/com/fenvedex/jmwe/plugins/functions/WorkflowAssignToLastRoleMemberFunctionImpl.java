/*
 * Settings for a workflow function tied to one project role. The input page lists every project
 * role, the view and edit pages read back the stored role id and flags, and getDescriptorParams
 * turns the submitted form into descriptor arguments. The form's single assigneeMode choice is
 * stored as two yes/no arguments, and the view turns them back into assigneeMode. Edit runs input
 * and then view, so stored values overwrite the input defaults.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;

public class WorkflowAssignToLastRoleMemberFunctionImpl extends AbstractConditionalWorkflowFunction implements WorkflowPluginFunctionFactory {

    private final ProjectRoleManager projectRoleManager;

    protected WorkflowAssignToLastRoleMemberFunctionImpl(PluginLicenseManager licenseManager, ExecutionLogsService executionLogsService, ProjectRoleManager projectRoleManager) {
        super(licenseManager, executionLogsService);
        this.projectRoleManager = projectRoleManager;
    }

    protected void getVelocityParamsForInput(Map velocityParams) {
        final Collection projectRoles;
        Iterator iterator = null;
        Map projectRoleMap = null;
        ProjectRole projectRole = null;

        // ListOrderedMap keeps roles in the order getProjectRoles returns them. Each role is keyed
        // by its id as a string, matching the stored jira.projectrole.id.
        projectRoleMap = new ListOrderedMap();

        projectRoles = this.projectRoleManager.getProjectRoles();

        iterator = projectRoles.iterator();
        while (iterator.hasNext()) {
            if (iterator.hasNext()) {
                projectRole = (ProjectRole) iterator.next();

                projectRoleMap.put(projectRole.getId().toString(), projectRole.getName());
            }
        }

        // key names the argument the role select is saved under. assigneeMode starts as "default",
        // and the view replaces it when a stored flag is "yes".
        velocityParams.put("key", "jira.projectrole.id");
        velocityParams.put("projectroles", projectRoleMap);
        velocityParams.put("assigneeMode", "default");
    }


    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
        super.getVelocityParamsForEdit(velocityParams, descriptor);
    }


    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        FunctionDescriptor functionDescriptor = null;
        Long longId = null;
        ProjectRole projectRole = null;
        IllegalArgumentException exp;
        String id = null;

        // Any descriptor that is not a FunctionDescriptor is rejected with
        // IllegalArgumentException.
        if (!(descriptor instanceof FunctionDescriptor)) {
            exp = new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");

            throw exp;
        }
        functionDescriptor = (FunctionDescriptor) descriptor;
        // The stored id must be numeric text, since new Long throws NumberFormatException for null
        // or non-numeric input. A role that no longer exists only leaves out projectrolename.
        id = (String) functionDescriptor.getArgs().get("jira.projectrole.id");
        longId = new Long(id);
        projectRole = this.projectRoleManager.getProjectRole(longId);

        velocityParams.put("includeReporter", functionDescriptor.getArgs().get("includeReporter"));
        velocityParams.put("skipInactiveUsers", functionDescriptor.getArgs().get("skipInactiveUsers"));
        velocityParams.put("includeCurrentAssignee", functionDescriptor.getArgs().get("includeCurrentAssignee"));
        velocityParams.put("projectrole", id);

        // If both flags are "yes", skipIfAssignee wins. If neither is, assigneeMode keeps its
        // earlier value, which is "default" when called from edit.
        if ("yes".equalsIgnoreCase((String) functionDescriptor.getArgs().get("skipIfAssignee"))) {
            velocityParams.put("assigneeMode", "skipIfAssignee");
        } else if ("yes".equalsIgnoreCase((String) functionDescriptor.getArgs().get("forceSelectedUser"))) {
            velocityParams.put("assigneeMode", "forceSelectedUser");
        }

        if (projectRole != null) {
            velocityParams.put("projectrolename", projectRole.getName());
        }
        super.getVelocityParamsForView(velocityParams, descriptor);
    }


    public Map getDescriptorParams(Map functionParams) {
        final Map<String, String> params = new HashMap<>();
        String value = null;

        // The role id is required. A failure here is not caught and reaches the caller, unlike the
        // flags below, which default to "no".
        value = extractSingleParam(functionParams, "jira.projectrole.id");
        params.put("jira.projectrole.id", value);

        try {
            value = extractSingleParam(functionParams, "includeReporter");
            params.put("includeReporter", value);
        } catch (IllegalArgumentException e) {
            params.put("includeReporter", "no");
        }

        try {
            value = extractSingleParam(functionParams, "skipInactiveUsers");
            params.put("skipInactiveUsers", value);
        } catch (IllegalArgumentException e) {
            params.put("skipInactiveUsers", "no");
        }

        // assigneeMode is read twice and split into two flags, compared without regard to case.
        // For example, "forceSelectedUser" stores skipIfAssignee "no" and forceSelectedUser "yes",
        // while "default" stores both as "no".
        try {
            value = extractSingleParam(functionParams, "assigneeMode");
            params.put("skipIfAssignee", "skipIfAssignee".equalsIgnoreCase(value) ? "yes" : "no");
        } catch (IllegalArgumentException e) {
            params.put("skipIfAssignee", "no");
        }

        try {
            value = extractSingleParam(functionParams, "assigneeMode");
            params.put("forceSelectedUser", "forceSelectedUser".equalsIgnoreCase(value) ? "yes" : "no");
        } catch (IllegalArgumentException e) {
            params.put("forceSelectedUser", "no");
        }

        try {
            value = extractSingleParam(functionParams, "includeCurrentAssignee");
            params.put("includeCurrentAssignee", value);
        } catch (IllegalArgumentException e) {
            params.put("includeCurrentAssignee", "no");
        }

        // Base-class parameters are merged last and win on key clashes.
        params.putAll(super.getDescriptorParams(functionParams));
        return params;
    }

    @Override
    protected EnumSet<Constraints> getPositionConstraints(FunctionDescriptor functionDescriptor) {
        // Both constraints are returned for any descriptor.
        return EnumSet.of(Constraints.BEFORE_CREATE, Constraints.BEFORE_HISTORY);
    }

}
