package com.fenvedex.groovy.extensions;

import com.atlassian.jira.bc.issue.comment.property.CommentPropertyService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.bc.user.UserPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyOptions;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstantImpl;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.jsd.adapter.JSDAdapter;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Static, stateless helpers. Every method fetches its Jira components from ComponentAccessor on
 * each call.
 */
@SuppressWarnings("unused")
public class OtherGroovyMethods {

    /**
     * WORKFLOW UTILS SECTION
     */
    private static WorkflowUtils getWorkflowUtils() {
        return GroovyExpression.getWorkflowUtils();
    }

    private static FieldValueService getFieldValueService() {
        return GroovyExpression.getFieldValueService();
    }

    private static MyIssueChangeHolder getIssueChangeHolder(MutableIssue issue) {
        return GroovyExpression.getIssueChangeHolder(issue);
    }

    /**
     * Returns if the user is in a project role.
     *
     * @param user Application user in context
     * @param projectRoleName Name of project role as defined in project configuration.
     * @param project Project in context
     *
     * @return Boolean
     */
    public static boolean isInProjectRole (ApplicationUser user, String projectRoleName, Project project) {
        ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
        return projectRoleManager.isUserInProjectRole(user, projectRoleManager.getProjectRole(projectRoleName), project);
    }

    /**
     * Returns if the user is in a group.
     *
     * @param user Application user in context
     * @param groupName Name of group as defined in Jira instance.
     *
     * @return Boolean
     */
    public static boolean isInGroup(ApplicationUser user, String groupName) {
        GroupManager groupManager = ComponentAccessor.getComponent(GroupManager.class);
        return groupManager.isUserInGroup(user, groupName);
    }

    /**
     * Returns the value of the target user property named <code>propertyName</code>
     *
     * @param user Target <code>ApplicationUser</code> for which the User Property <code>propertyName</code> will be returned.
     * @param propertyName User Property Name for which the value will be returned
     *
     * @return User Property as a Json Object or <code>null</code> if no value set.
     *
     */
    public static Object getEntityProperty(ApplicationUser user, String propertyName) {
        // The lookup runs as the logged-in user, but with permission checks skipped. The result
        // therefore does not depend on the caller's rights over the target user.
        UserPropertyService userPropertyService = ComponentAccessor.getComponent(UserPropertyService.class);
        EntityPropertyService.PropertyResult propertyResult = userPropertyService.getProperty(
                ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),
                user.getId(),
                propertyName,
                new EntityPropertyOptions.Builder().skipPermissionChecks().build()
        );
        // Returns null for an invalid result, a missing property or a null stored value. Otherwise
        // it returns the stored JSON parsed by JsonSlurper into maps, lists or plain values.
        if(propertyResult.isValid()){
            EntityProperty entityProperty = FieldValueService.getEntityPropertyOrNull(propertyResult);
            if (entityProperty != null) {
                String currentValue = entityProperty.getValue();
                if (currentValue == null) return null;
                return new JsonSlurper().parse(currentValue.getBytes());
            }
        }
        return null;
    }

    /**
     * Returns the value of the target user property named <code>propertyName</code> in the Jira system.
     *
     * @param user Target <code>ApplicationUser</code> for which the User Property <code>propertyName</code> will be returned.
     * @param propertyName User Property Name for which the value will be returned.
     *
     * @return User Property as <code>String</code> or <code>null</code> if no value set.
     *
     */
    public static String getUserProperty(ApplicationUser user, String propertyName) {
        UserPropertyManager userPropertyManager = ComponentAccessor.getUserPropertyManager();
        PropertySet propertySet = userPropertyManager.getPropertySet(user);
        // The key in the user's property set is "jira.meta." followed by the name; for example
        // "team" is read from "jira.meta.team". This method returns the raw string, not parsed
        // JSON.
        if(!propertySet.exists("jira.meta." + propertyName)) {
            return null;
        }
        return propertySet.getString("jira.meta." + propertyName);
    }

    /**
     * Deletes the User Property named <code>propertyName</code> on target user <code>user</code>.
     *
     * @param user Target <code>ApplicationUser</code> for which the User Property <code>propertyName</code> will be deleted.
     * @param propertyName User Property Name to unset.
     *
     */
    public static void deleteEntityProperty(ApplicationUser user, String propertyName) {
        UserPropertyService userPropertyService = ComponentAccessor.getComponent(UserPropertyService.class);
        ApplicationUser callerUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        EntityPropertyService.DeletePropertyValidationResult result = userPropertyService.validateDeleteProperty(
                callerUser,
                user.getId(),
                propertyName,
                new EntityPropertyOptions.Builder().skipPermissionChecks().build()
        );
        // If validation fails, nothing is deleted and no error is reported to the caller.
        if(result.isValid())
            userPropertyService.deleteProperty(callerUser, result);
        return;
    }

    /**
     * Sets the value of a User Property named <code>propertyName</code> on target user <code>user</code>.
     * If <code>value</code> is null, the property will be deleted. <br>
     *
     * @param user Target <code>ApplicationUser</code> for which the User Property <code>propertyName</code> will be set.
     * @param propertyName User Property Name to set.
     * @param value Object value for the User Property defined in first parameter.
     *
     */
    public static void setEntityProperty(ApplicationUser user, String propertyName, Object value) {
        // A null value deletes the property. Any other value is serialised with JsonOutput; for
        // example, a map with key "a" and value 1 is stored as {"a":1}.
        if (value == null) {
            deleteEntityProperty(user, propertyName);
            return;
        }
        String json = JsonOutput.toJson(value);
        setEntityPropertyToJsonString(user, propertyName, json);
    }

    /**
     * Sets the value of a User Property named <code>propertyName</code> on target user <code>user</code>.
     * If <code>json</code> is null, the property will be deleted. <br>
     *
     * @param user Target <code>ApplicationUser</code> for which the User Property <code>propertyName</code> will be set.
     * @param propertyName User Property Name to set.
     * @param json Object value for the User Property defined in first parameter.
     *
     */
    public static void setEntityPropertyToJsonString(ApplicationUser user, String propertyName, String json) {
        if (json == null) {
            deleteEntityProperty(user, propertyName);
            return;
        }
        UserPropertyService userPropertyService = ComponentAccessor.getComponent(UserPropertyService.class);
        ApplicationUser callerUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        EntityPropertyService.SetPropertyValidationResult result = userPropertyService.validateSetProperty(
                callerUser,
                user.getId(),
                new EntityPropertyService.PropertyInput(json, propertyName),
                new EntityPropertyOptions.Builder().skipPermissionChecks().build()
        );
        // If validation fails, the property is left unchanged and nothing is reported.
        if(result.isValid())
            userPropertyService.setProperty(callerUser, result);
        return;
    }

    /**
     * JSM section
     */

    /**
     *  Returns a set of <code>CustomerOrganization</code> of the target user
     *
     * @param user Target <code>ApplicationUser</code> for which the customer organizations will be returned.
     *
     * @return Set of <code>CustomerOrganization</code>
     */
    public static Set getOrganizations (ApplicationUser user) {
        // As in the organization lookup, a NullPointerException in the adapter lookup and a null
        // adapter both mean Jira Service Management is treated as not installed.
        JSDAdapter adapter = null;
        try {
            adapter = getFieldValueService().jsdAdapterService.getAdapter();
        }
        catch (NullPointerException exception) {
            throw new UnsupportedOperationException("Jira Service Management not installed. Cannot get user '" + user + " organization(s)");
        }
        if (adapter == null)
            throw new UnsupportedOperationException("Jira Service Management not installed. Cannot get user '" + user + " organization(s)");

        return adapter.getOrganizationsForUser(user);
    }

    /**
     *  Returns URL of attachment
     *
     * @param attachment Target <code>Attachment</code> for which the URL will be returned.
     *
     * @return String URL
     */
    public static String getUrl(Attachment attachment) throws UnsupportedEncodingException {
        final ApplicationProperties props = ComponentAccessor.getOSGiComponentInstanceOfType(ApplicationProperties.class);
        final String url = props.getBaseUrl(UrlMode.ABSOLUTE);
        // URLEncoder form-encodes spaces as "+", which is wrong inside a path segment, so "+" is
        // rewritten to "%20". For example, "my file.txt" with id 10001 gives base +
        // "/secure/attachment/10001/my%20file.txt".
        String encodedFilename = URLEncoder.encode(attachment.getFilename(), "UTF-8").replaceAll("\\+", "%20");
        return url + "/secure/attachment/" + attachment.getId() + "/" + encodedFilename;
    }


    /**
     * Project EntityProperty section
     */

    /**
     * Returns the value of the target project property named <code>propertyName</code> in the Jira system.
     *
     * @param project  Target <code>Project</code> for which the Project Property <code>propertyName</code> will be returned.
     * @param propertyName Project Property Name for which the value will be returned
     *
     * @return Project Property as a Json Object or <code>null</code> if no value set.
     */
    public static Object getEntityProperty(Project project, String propertyName) {
        // Same rules as the user variant: it runs as the logged-in user with permission checks
        // skipped.
        ProjectPropertyService projectPropertyService = ComponentAccessor.getComponent(ProjectPropertyService.class);
        EntityPropertyService.PropertyResult propertyResult = projectPropertyService.getProperty(
                ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),
                project.getId(),
                propertyName,
                new EntityPropertyOptions.Builder().skipPermissionChecks().build()
        );
        // Returns null for an invalid result, a missing property or a null stored value; otherwise
        // the parsed JSON.
        if(propertyResult.isValid()) {
            EntityProperty entityProperty = FieldValueService.getEntityPropertyOrNull(propertyResult);
            if (entityProperty != null) {
                String currentValue = entityProperty.getValue();
                if (currentValue == null) return null;
                return new JsonSlurper().parse(currentValue.getBytes());
            }
        }
        return null;
    }

    /**
     * Deletes the Project Property named <code>propertyName</code> on target project <code>project</code>.
     *
     * @param project Target <code>Project</code> for which the Project Property <code>propertyName</code> will be deleted.
     * @param propertyName Project Property Name to unset.
     */
    public static void deleteEntityProperty(Project project, String propertyName) {
        ProjectPropertyService projectPropertyService = ComponentAccessor.getComponent(ProjectPropertyService.class);
        ApplicationUser callerUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        EntityPropertyService.DeletePropertyValidationResult result = projectPropertyService.validateDeleteProperty(
                callerUser,
                project.getId(),
                propertyName,
                new EntityPropertyOptions.Builder().skipPermissionChecks().build()
        );
        // If validation fails, nothing is deleted and nothing is reported.
        if (result.isValid())
            projectPropertyService.deleteProperty(callerUser, result);
    }

    /**
     * Sets the value of a Project Property named <code>propertyName</code> on target project <code>project</code>.
     * If <code>value</code> is null, the property will be deleted. <br>
     *
     * @param project  Target <code>Project</code> for which the Project Property <code>propertyName</code> will be set.
     * @param propertyName  Project Property Name to set.
     * @param value  Object value for the Project Property defined in first parameter.
     */
    public static void setEntityProperty(Project project, String propertyName, Object value) {
        // A null value deletes the property; otherwise the value is stored as its JsonOutput text.
        if (value == null) {
            deleteEntityProperty(project, propertyName);
            return;
        }
        String json = JsonOutput.toJson(value);
        setEntityPropertyToJsonString(project, propertyName, json);
    }

    /**
     * Sets the value of a Project Property named <code>propertyName</code> on target project <code>project</code>.
     * If <code>json</code> is null, the property will be deleted. <br>
     *
     * @param project  Target <code>Project</code> for which the Project Property <code>propertyName</code> will be set.
     * @param propertyName Project Property Name to set.
     * @param json Object value for the Project Property defined in first parameter.
     */
    public static void setEntityPropertyToJsonString(Project project, String propertyName, String json) {
        if (json == null) {
            deleteEntityProperty(project, propertyName);
            return;
        }
        ProjectPropertyService projectPropertyService = ComponentAccessor.getComponent(ProjectPropertyService.class);
        ApplicationUser callerUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        EntityPropertyService.SetPropertyValidationResult result = projectPropertyService.validateSetProperty(
                callerUser,
                project.getId(),
                new EntityPropertyService.PropertyInput(json, propertyName),
                new EntityPropertyOptions.Builder().skipPermissionChecks().build()
        );
        // If validation fails, the property is left unchanged and nothing is reported.
        if (result.isValid())
            projectPropertyService.setProperty(callerUser, result);
    }



    /**
     * Returns a PROJECT ROLE MEMBERS
     *
     * @param project  Target <code>project</code> for which the project role will be returned.
     * @param projectRoleName  Name of project role as defined in project configuration.
     *
     * @return Set of <code>ApplicationUser</code>
     */
    public static Set<ApplicationUser> getRoleMembers(Project project, String projectRoleName) {
        ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
        // Only active users are returned, and a user reached through several actors appears once
        // because results are collected into a Set.
        return projectRoleManager.getProjectRoleActors(
                projectRoleManager.getProjectRole(projectRoleName),
                project
        ).getApplicationUsers().stream().filter(ApplicationUser::isActive).collect(Collectors.toSet());
    }

    /**
     * True only when the "sd.public.comment" property holds JSON whose "internal" key is the
     * Boolean true. A missing property, a non-Boolean value or unparsable JSON all give false.
     */
    public static boolean isInternal(Comment comment){
        CommentPropertyService commentPropertyService = ComponentAccessor.getComponent(CommentPropertyService.class);
        EntityPropertyOptions options = new EntityPropertyOptions.Builder().skipPermissionChecks().build();
        // No user is passed, and permission checks are skipped, so the result does not depend on
        // who is logged in.
        EntityPropertyService.PropertyResult propertyResult = commentPropertyService.getProperty(null, comment.getId(), "sd.public.comment", options);
        EntityProperty entityProperty = FieldValueService.getEntityPropertyOrNull(propertyResult);
        if(entityProperty!=null) {
            String value = entityProperty.getValue();
            try {
                JSONObject jsonObject = new JSONObject(value);
                if (jsonObject.has("internal") && jsonObject.get("internal") instanceof Boolean && (Boolean)jsonObject.get("internal"))
                    return true;
                else
                    return false;
            } catch (Exception ex) {
                return false;
            }

        }
        return false;
    }

    public static String getBodyHtml(Comment comment) {
        FieldLayoutManager fieldLayoutManager = ComponentAccessor.getFieldLayoutManager();
        Issue issue = comment.getIssue();
        // The field layout comes from the issue's project and issue type. A layout with a null id
        // is treated as not configured, and the editable default layout is used instead.
        FieldLayout editableDefaultFieldLayout = fieldLayoutManager.getFieldLayout(issue.getProjectObject(), issue.getIssueType().getId());
        if (editableDefaultFieldLayout.getId() == null) {
            editableDefaultFieldLayout = fieldLayoutManager.getEditableDefaultFieldLayout();
        }
        RendererManager rendererManager = ComponentAccessor.getRendererManager();
        FieldLayoutItem bodyFieldLayoutItem = editableDefaultFieldLayout.getFieldLayoutItem("comment");
        // The renderer comes from the "comment" field layout item, so the HTML follows whatever
        // renderer that layout assigns to comments.
        JiraRendererPlugin renderer = rendererManager.getRendererForField(bodyFieldLayoutItem);
        return renderer.render(comment.getBody(), new IssueRenderContext(issue));
    }

    /**
     * Always throws. Groovy turns a property assignment such as constant.name = x into setName, so
     * this turns such an assignment into an error that suggests "==" instead.
     */
    public static void setName(IssueConstantImpl issueConstant, String name) {
        throw new IllegalArgumentException("Cannot set the Name field of a Jira Constant object. Did you mean to use the \"==\" operator?");
    }
}
