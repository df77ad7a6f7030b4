/*
 * Static helpers for Groovy scripts that query Jira: a project role test, JSON entity properties
 * on users and projects, a legacy string user property, an attachment download URL and a comment's
 * internal flag. Each property read and write goes through the matching Jira property service,
 * acting as the logged-in user with permission checks skipped. Values are kept as JSON text.
 * Setters serialise with JsonOutput and treat null as a delete, and getters parse with
 * JsonSlurper. Every method fetches its services from ComponentAccessor on each call, so the class
 * keeps no state of its own.
 */
package com.fenvedex.groovy.extensions;

import com.atlassian.jira.bc.issue.comment.property.CommentPropertyService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.bc.user.UserPropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyOptions;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OtherGroovyMethods {

	private static WorkflowUtils getWorkflowUtils() {
		return GroovyExpression.getWorkflowUtils();
	}

	private static FieldValueService getFieldValueService() {
		return GroovyExpression.getFieldValueService();
	}

	private static MyIssueChangeHolder getIssueChangeHolder(
			MutableIssue issue) {
		return GroovyExpression.getIssueChangeHolder(issue);
	}

    /**
     * Resolves the role by its name first, then asks the ProjectRoleManager whether the user holds
     * that role in the given project.
     */
    public static boolean isInProjectRole(final ApplicationUser user, final String projectRoleName, final Project project) {
        ProjectRoleManager projectRoleManager=(ProjectRoleManager)ComponentAccessor.getComponent(ProjectRoleManager.class);
        return projectRoleManager.isUserInProjectRole(user, projectRoleManager.getProjectRole(projectRoleName),project);
    }

    /**
     * Return property Object by name from user's properties set.
     * @return Returns the value of the property identified by this key.
     */
    public static Object getEntityProperty(final ApplicationUser user, final String propertyName) {
        // The logged-in user acts and permission checks are skipped for the target user's id. Null
        // comes back for an invalid result, a missing property or a null stored value. Otherwise
        // the JSON text is parsed, so a stored {"a":1} yields a map with key a mapped to 1.
        final UserPropertyService userPropertyManager = (UserPropertyService)ComponentAccessor.getComponent(UserPropertyService.class);
        EntityPropertyService.PropertyResult propResult= userPropertyManager.getProperty(
                ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),
                user.getId(),
                propertyName,
                new EntityPropertyOptions.Builder().skipPermissionChecks().build());
        if (propResult.isValid())
        {
            EntityProperty entityProperty = (EntityProperty) FieldValueService.getEntityPropertyOrNull(propResult);
            if (entityProperty != null) {
                String currentValue = entityProperty.getValue();
                if (currentValue == null) return null;
	            return new JsonSlurper().parse(currentValue.getBytes());
            }
        }
        return null;
    }

	/**
	 * Return property String by name from user's properties set.
	 * @return Returns the value of the property identified by this key.
	 */
	public static String getUserProperty(final ApplicationUser user, final String propertyName) {
		// Reads the older property-set store, not entity properties. The name gets the prefix
		// jira.meta., so "team" is looked up as jira.meta.team, and an absent key gives null
		// rather than an empty string.
		final UserPropertyManager userPropertyManager = com.atlassian.jira.component.ComponentAccessor.getUserPropertyManager();

		PropertySet userProperties = userPropertyManager.getPropertySet(user);

		if (!userProperties.exists("jira.meta." + propertyName)) {
			return null;
		}
		return userProperties.getString("jira.meta." + propertyName);
	}

    public static void deleteEntityProperty (final ApplicationUser user, final String propertyName) {
        UserPropertyService userPropertyManager = (UserPropertyService)ComponentAccessor.getComponent(UserPropertyService.class);

        final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        // Deletion is validated first and carried out only when valid. An invalid result is
        // dropped with no error, so the caller cannot tell whether anything was removed.
        EntityPropertyService.DeletePropertyValidationResult delPropValidationResult =
                userPropertyManager.validateDeleteProperty(currentUser,
                        user.getId(), propertyName,
                        new EntityPropertyOptions.Builder().skipPermissionChecks().build());
        if(delPropValidationResult.isValid())
        {
            userPropertyManager.deleteProperty(currentUser, delPropValidationResult);
        }
    }

    public static void setEntityProperty (final ApplicationUser user, final String propName, final Object value) {
        // A null value removes the property instead of storing JSON null.
        if (value == null){
            deleteEntityProperty(user,propName);
            return;
        }
        // Serialises the value to JSON text before the string form stores it; for example, a
        // Groovy map [a:1] becomes {"a":1}.
        final String valueJson = JsonOutput.toJson(value);
        setEntityPropertyToJsonString(user,propName,valueJson);
    }

    public static void setEntityPropertyToJsonString (final ApplicationUser user, final String propName, final String valueJson) {
        // Null here also means delete, so both setters share that rule.
        if (valueJson == null){
            deleteEntityProperty(user,propName);
            return;
        }

        final UserPropertyService userPropertyManager = (UserPropertyService)ComponentAccessor.getComponent(UserPropertyService.class);
        final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        // The text is stored as given under propName for the target user's id. The write happens
        // only when validation passes, and a failed validation is ignored silently.
        EntityPropertyService.SetPropertyValidationResult setPropValidationResult =
                userPropertyManager.validateSetProperty(currentUser, user.getId(),
                        new EntityPropertyService.PropertyInput(valueJson, propName),
                        new EntityPropertyOptions.Builder().skipPermissionChecks().build());

        if(setPropValidationResult.isValid()) {
            userPropertyManager.setProperty(currentUser, setPropValidationResult);
        }
    }

    /**
     * Builds an absolute download link from the base URL, the attachment id and the encoded file
     * name. UTF-8 support is required of every Java platform, so the declared exception does not
     * arise in practice.
     */
    public static String getUrl(Attachment attachment) throws UnsupportedEncodingException {
        ApplicationProperties props = (ApplicationProperties)ComponentAccessor
                .getOSGiComponentInstanceOfType(ApplicationProperties.class);
        String url = props.getBaseUrl(UrlMode.ABSOLUTE);
        // URLEncoder encodes for form data and turns spaces into +, which a URL path keeps
        // literally, so + is swapped for %20. A literal + in the name was already encoded as %2B,
        // so only spaces change. For example, "my file.txt" becomes my%20file.txt, giving
        // <base>/secure/attachment/<id>/my%20file.txt.
        String filename = URLEncoder.encode(attachment.getFilename(),"UTF-8").replaceAll("\\+", "%20");
        return url + "/secure/attachment/"+ attachment.getId() +"/"+ filename;
    }

    /**
     * Same lookup and parsing as the user version, keyed by project id through
     * ProjectPropertyService. Null again covers an invalid result, a missing property and a null
     * value.
     */
    public static Object getEntityProperty(final Project project, final String propertyName) {
        ProjectPropertyService projectPropService = (ProjectPropertyService)ComponentAccessor.getComponent(ProjectPropertyService.class);
        EntityPropertyService.PropertyResult propResult= projectPropService.getProperty(
                ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),
                project.getId(),
                propertyName,
                new EntityPropertyOptions.Builder().skipPermissionChecks().build());
        if (propResult.isValid()) {
            EntityProperty entityProperty = (EntityProperty) FieldValueService.getEntityPropertyOrNull(propResult);
            if (entityProperty != null) {
                String currentValue = entityProperty.getValue();
                if (currentValue == null) return null;
	            return new JsonSlurper().parse(currentValue.getBytes());
            }
        }
        return null;
    }

    public static void deleteEntityProperty (final Project project, final String propertyName) {
        ProjectPropertyService projectPropService = (ProjectPropertyService)ComponentAccessor.getComponent(ProjectPropertyService.class);

        final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        // Validate-then-delete, as for users; an invalid result is dropped silently.
        EntityPropertyService.DeletePropertyValidationResult delPropValidationResult =
                projectPropService.validateDeleteProperty(currentUser,
                        project.getId(), propertyName,
                        new EntityPropertyOptions.Builder().skipPermissionChecks().build());
        if(delPropValidationResult.isValid())
        {
            projectPropService.deleteProperty(currentUser, delPropValidationResult);
        }
    }

    /**
     * Null removes the property; any other value is turned into JSON text and stored through the
     * string form.
     */
    public static void setEntityProperty (final Project project, final String propName, final Object value) {
        if (value == null){
            deleteEntityProperty(project,propName);
            return;
        }
        final String valueJson = JsonOutput.toJson(value);
        setEntityPropertyToJsonString(project,propName,valueJson);
    }

    public static void setEntityPropertyToJsonString (final Project project, final String propName, final String valueJson) {
        if (valueJson == null){
            deleteEntityProperty(project,propName);
            return;
        }

        final ProjectPropertyService projectPropService = (ProjectPropertyService)ComponentAccessor.getComponent(ProjectPropertyService.class);
        final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        // Stores only when validation passes, with no error for a failed validation.
        EntityPropertyService.SetPropertyValidationResult setPropValidationResult =
                projectPropService.validateSetProperty(currentUser, project.getId(),
                        new EntityPropertyService.PropertyInput(valueJson, propName),
                        new EntityPropertyOptions.Builder().skipPermissionChecks().build());

        if(setPropValidationResult.isValid()) {
            projectPropService.setProperty(currentUser, setPropValidationResult);
        }
    }

    /**
     * Reports whether a comment is marked internal by its sd.public.comment property, which is
     * read with no acting user and with permission checks skipped. Only an internal entry holding
     * a real Boolean decides the answer. For example, {"internal":true} gives true and
     * {"internal":"true"} gives false. A missing property, a missing key or unparseable text all
     * give false.
     */
    public static boolean isInternal(Comment comment) {


        final CommentPropertyService commentPropService = (CommentPropertyService)ComponentAccessor.getComponent(CommentPropertyService.class);

        EntityPropertyOptions options = new EntityPropertyOptions.Builder().skipPermissionChecks().build();

        EntityPropertyService.PropertyResult propResult = commentPropService.getProperty(null, comment.getId(), "sd.public.comment", options);


        EntityProperty property = (EntityProperty) FieldValueService.getEntityPropertyOrNull(propResult);
        if (property != null) {
            String value = property.getValue();

            JSONObject json;
            try {
                // Any parse failure or other exception is caught below and treated as not
                // internal.
                json = new JSONObject(value);
                if (json.has("internal") && json.get("internal") instanceof Boolean) {
                    return (Boolean)json.get("internal");
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}
