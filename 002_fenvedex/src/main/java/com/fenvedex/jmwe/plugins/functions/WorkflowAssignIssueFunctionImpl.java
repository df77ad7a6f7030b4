/*
 * Settings for a workflow function that picks a user by assignment type, such as a specific user,
 * script, component lead, field or role member. Stored descriptor arguments become Velocity values
 * for the view and edit pages, and submitted form fields become the saved argument map.
 * getDescriptorParams reads the fields through Utils.ParameterConverter and adds the one field
 * matching the chosen type. It then normalises the multiple-user options, so incompatible
 * combinations are stored as "alphabetical" with no script. The view resolves the stored ids into
 * user, role and component names.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.adapter.jackson.ObjectMapper;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class WorkflowAssignIssueFunctionImpl extends AbstractConditionalWorkflowFunction implements WorkflowPluginFunctionFactory {
    /**
     * These assignment types can yield several users. Only they keep a chosen multiple-user
     * behaviour and show that option on the view.
     */
    static List<String> MULTIPLE_USER_ASSIGNMENT_TYPES = new ArrayList<>();

    static {
        MULTIPLE_USER_ASSIGNMENT_TYPES.add("userFromField");
        MULTIPLE_USER_ASSIGNMENT_TYPES.add("roleMember");
        MULTIPLE_USER_ASSIGNMENT_TYPES.add("script");
    }

    private final UserManager userManager;
    private final ProjectRoleManager projectRoleManager;
    private final ProjectComponentManager projectComponentManager;

    protected WorkflowAssignIssueFunctionImpl(PluginLicenseManager licenseManager,
                                              ExecutionLogsService executionLogsService,
                                              UserManager userManager,
                                              ProjectRoleManager projectRoleManager,
                                              ProjectComponentManager projectComponentManager
    ) {
        super(licenseManager, executionLogsService);
        this.userManager = userManager;
        this.projectRoleManager = projectRoleManager;
        this.projectComponentManager = projectComponentManager;
    }

    @Override
    protected void getVelocityParamsForInput(Map velocityParams) {

    }

    @Override
    protected void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        // Values are filled from input, then from the view, then from the base class, so later
        // puts overwrite earlier ones for the same key.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
        super.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForView(Map velocityParams, AbstractDescriptor descriptor) {
        Map args = ((FunctionDescriptor) descriptor).getArgs();

        // The whole argument map is also passed as a JSON string.
        velocityParams.put("configAsHtml", new ObjectMapper().writeValueAsString(args));
        velocityParams.put("assignmentType", args.get("assignmentType"));
        velocityParams.put("assignmentBehavior", args.get("assignmentBehavior"));
        velocityParams.put("multipleUserBehavior", args.get("multipleUserBehavior"));
        velocityParams.put("groovyExpression", args.get("groovyExpression"));
        velocityParams.put("useGroovyCondition", args.get("useGroovyCondition"));
        velocityParams.put("stopAtErrors", args.get("stopAtErrors"));
        velocityParams.put("multipleUsersScript", args.get("multipleUsersScript"));
        velocityParams.put("skipIfAlreadyAssigned", args.get("skipIfAlreadyAssigned"));

        velocityParams.put("user", args.get("user"));
        velocityParams.put("script", args.get("script"));
        velocityParams.put("component", args.get("component"));
        velocityParams.put("field", args.get("field"));
        velocityParams.put("role", args.get("role"));
        velocityParams.put("throwIfNoMatch", args.get("throwIfNoMatch"));

        velocityParams.put("showMultipleBehavior", MULTIPLE_USER_ASSIGNMENT_TYPES.contains(args.get("assignmentType")));

        // user holds a user key and is shown by user name, or as "(Invalid user)" when no user has
        // that key. An empty string counts as no value.
        if (args.get("user") != null && !((String) args.get("user")).isEmpty()) {
            velocityParams.put("userName", Optional.ofNullable(userManager.getUserByKey((String) args.get("user"))).map(ApplicationUser::getUsername).orElse("(Invalid user)"));
        }
        // role and component hold numeric ids as strings. Non-numeric text makes Long.parseLong
        // throw NumberFormatException, and an id with no match shows the "(Invalid ...)" text.
        if (args.get("role") != null && !((String) args.get("role")).isEmpty()) {
            velocityParams.put("roleName", Optional.ofNullable(projectRoleManager.getProjectRole(Long.parseLong((String) args.get("role")))).map(ProjectRole::getName).orElse("(Invalid role)"));
        }
        if (args.get("component") != null && !((String)args.get("component")).isEmpty()) {
            velocityParams.put("componentName", Optional.ofNullable(projectComponentManager.getProjectComponent(Long.parseLong((String) args.get("component")))).map(ProjectComponent::getName).orElse("(Invalid component)"));
        }

        velocityParams.put("assignmentType", args.get("assignmentType"));
        super.getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    public Map getDescriptorParams(Map functionParams) {
        final Map<String, String> params = new HashMap<>();
        // Read failures are logged as warnings rather than thrown, so a missing field without a
        // default is simply left out of params.
        final Utils.ParameterConverter parameterConverter = new Utils.ParameterConverter(params, key -> extractSingleParam(functionParams, key), e -> log.warn(e.getMessage(), e));

        parameterConverter.parseParameter("assignmentType");
        parameterConverter.parseParameter("assignmentBehavior");
        parameterConverter.parseParameter("multipleUserBehavior");
        parameterConverter.parseParameter("multipleUsersScript");
        // These three flags default to "no" when the field is absent.
        parameterConverter.parseParameter("throwExceptions", "no");
        parameterConverter.parseParameter("skipIfAlreadyAssigned", "no");
        parameterConverter.parseParameter("throwIfNoMatch", "no");

        // assignmentType must be present, because a switch on a null String throws
        // NullPointerException. Unlisted types add no extra field, and roleMember and
        // lastRoleMember share role.
        switch (params.get("assignmentType")) {
            case "specificUser": parameterConverter.parseParameter("user");
                break;
            case "script": parameterConverter.parseParameter("script");
                break;
            case "componentLead": parameterConverter.parseParameter("component");
                break;
            case "userFromField": parameterConverter.parseParameter("field");
                break;
            case "roleMember":
            case "lastRoleMember": parameterConverter.parseParameter("role");
                break;
        }

        // The normalisation steps run in this order. For example, componentLead always stores
        // "alphabetical" and no script, whatever was submitted.
        if (!MULTIPLE_USER_ASSIGNMENT_TYPES.contains(params.get("assignmentType"))) {
            params.put("multipleUserBehavior", "alphabetical");
            params.remove("multipleUsersScript");
        }

        // Round robin keeps the chosen behaviour only for roleMember. For example, userFromField
        // with roundRobin and "scripted" becomes "alphabetical", and its script is dropped below.
        if ("roundRobin".equals(params.get("assignmentBehavior")) && !"roleMember".equals(params.get("assignmentType"))) {
            params.put("multipleUserBehavior", "alphabetical");
        }

        // ifRoleMember keeps the behaviour only for roleMember and lastRoleMember. For example,
        // userFromField with ifRoleMember becomes "alphabetical".
        if ("ifRoleMember".equals(params.get("assignmentBehavior")) && !"roleMember".equals(params.get("assignmentType")) && !"lastRoleMember".equals(params.get("assignmentType"))) {
            params.put("multipleUserBehavior", "alphabetical");
        }

        // This runs last, so any forcing above also drops the script. The script survives only
        // with "scripted", for example roleMember with roundRobin and scripted.
        if (!"scripted".equals(params.get("multipleUserBehavior"))) {
            params.remove("multipleUsersScript");
        }

        // Base-class parameters are merged last and replace any keys of the same name set here.
        params.putAll(super.getDescriptorParams(functionParams));
        return params;
    }

    @Override
    protected EnumSet<AbstractWorkflowFunction.Constraints> getPositionConstraints(FunctionDescriptor functionDescriptor) {
        // The same two constraints are returned for any descriptor.
        return EnumSet.of(Constraints.BEFORE_CREATE, Constraints.BEFORE_HISTORY);
    }
}
