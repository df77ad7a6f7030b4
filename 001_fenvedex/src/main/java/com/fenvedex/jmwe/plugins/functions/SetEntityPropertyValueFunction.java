/*
 * Reads one entity property into currentValue, then decides from the configured arguments whether
 * to write a new value; the property belongs to the transition's issue, its project or the calling
 * user. An optional Groovy condition, given currentValue, can stop the function before any value
 * is evaluated. The value argument is run as a Groovy expression or template with transientVars,
 * issue, originalIssue and currentValue bound. A blank result deletes the property and any other
 * result replaces it. Every read, write and delete skips permission checks, and a write or delete
 * that fails ends in an IllegalArgumentException listing the service's messages.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.bc.project.property.ProjectPropertyService;
import com.atlassian.jira.bc.user.UserPropertyService;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyOptions;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SetEntityPropertyValueFunction extends AbstractPreserveChangesPostFunction 
{	
	private final FieldValueService fieldValueService;
	private final ScriptManager scriptManager;
	private final IssuePropertyService issuePropertyService;
	private final UserPropertyService userPropertyService;
	private final ProjectPropertyService projectPropertyService;
	
	public SetEntityPropertyValueFunction(WorkflowUtils workflowUtils,
			ThirdPartyPluginLicenseStorageManager licenseManager, IssueUpdater issueUpdater,
			IssueManager issueManager, BuildUtilsInfo buildUtilsInfo, IssueIndexManager indexManager,
			FieldValueService fieldValueService, PreferencesService preferencesService,
			ScriptManager scriptManager,
			IssuePropertyService issuePropertyService, UserPropertyService userPropertyService,
			ProjectPropertyService projectPropertyService) {
		super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils, preferencesService, scriptManager);
		this.fieldValueService = fieldValueService;
		this.scriptManager = scriptManager;
		this.issuePropertyService = issuePropertyService;
		this.userPropertyService = userPropertyService;
		this.projectPropertyService = projectPropertyService;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void executeFunction(Map transientVars, Map args, PropertySet ps, MyIssueChangeHolder holder) throws WorkflowException
	{
		// Only the literal "yes", in any case, turns the flag on; a missing argument reads as
		// false because equalsIgnoreCase(null) returns false.
		boolean ignoreEmptyValue = "yes".equalsIgnoreCase((String) args.get("ignoreEmptyValue"));
		String entity = (String) args.get("entity");
		String propertyName = (String) args.get("propertyName");
		// Compared to "yes" later, so any other value, including null, means an existing property
		// does not block the write.
		String copyOnlyIfNotSet = (String) args.get("copyOnlyIfNotSet");
		
		MutableIssue issue = getIssue(transientVars);
		
		// Stays null when the property is absent, the lookup result is invalid, or the entity is
		// none of issue, project or user; null later counts as "not set".
		String currentValue = null;
		
		// A blank entity is rejected before any read. A non-blank entity that matches no case
		// still passes here, reads nothing, and reaches the write switches, whose default branch
		// targets the calling user.
		if (StringUtils.isBlank(entity)) {
			throw new IllegalArgumentException("Error while executing function : no entity type specified");
		}
		else {
			switch (entity) {
			case "issue":
				// Issue properties are keyed by the issue id, project properties by the issue's
				// project id, and user properties by the caller's own id; skipping permission
				// checks means the caller's access does not limit what is read.
				final IssuePropertyService.PropertyResult propertyResultIssue = issuePropertyService.getProperty(getCallerUser(transientVars, args),
						issue.getId(), propertyName, new EntityPropertyOptions.Builder().skipPermissionChecks().build());
				if (propertyResultIssue.isValid()) {
					final EntityProperty entityPropertyIssue = FieldValueService.getEntityPropertyOrNull(propertyResultIssue);
					if (entityPropertyIssue != null) {
						currentValue = entityPropertyIssue.getValue();
					}
				}
				break;
			case "project":
				final ProjectPropertyService.PropertyResult propertyResultProject = projectPropertyService.getProperty(getCallerUser(transientVars, args),
						issue.getProjectId(), propertyName, new EntityPropertyOptions.Builder().skipPermissionChecks().build());
				if (propertyResultProject.isValid()) {
					final EntityProperty entityPropertyProject = FieldValueService.getEntityPropertyOrNull(propertyResultProject);
					if (entityPropertyProject != null) {
						currentValue = entityPropertyProject.getValue();
					}
				}
				break;
			case "user":
				final UserPropertyService.PropertyResult propertyResultUser = userPropertyService.getProperty(getCallerUser(transientVars, args),
						getCallerUser(transientVars, args).getId(), propertyName, new EntityPropertyOptions.Builder().skipPermissionChecks().build());
				if (propertyResultUser.isValid()) {
					final EntityProperty entityPropertyUser = FieldValueService.getEntityPropertyOrNull(propertyResultUser);
					if (entityPropertyUser != null) {
						currentValue = entityPropertyUser.getValue();
					}
				}
				break;
			}
		}

		// The condition comes from the superclass helper; when present it sees currentValue, and a
		// false result exits before anything is evaluated or written.
		GroovyExpression groovyExpression = groovyCondition(transientVars, args, ps);
		if ((groovyExpression != null) && (((Boolean)groovyExpression.addVariable("currentValue", currentValue).evalAsBoolean()).booleanValue() == false)) {
			return;
		}

		String value = Utils.decodeTemplate((String)args.get("value"));
		// Only "expression" selects Groovy evaluation; every other valueType, including a missing
		// one, falls to template evaluation below.
		boolean useGroovy = "expression".equals(args.get("valueType"));
		boolean useTemplate = "template".equals(args.get("valueType"));

		// With copyOnlyIfNotSet "yes", an existing property (currentValue non-null) skips all
		// remaining work; otherwise the value is computed and applied.
		if ((currentValue == null) || (!"yes".equalsIgnoreCase(copyOnlyIfNotSet))) {
			GroovyExpression expression = new GroovyExpression(value, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
			expression.addVariable("transientVars", transientVars);
			expression.addIssueVariable("issue", issue);
			expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
			expression.addVariable("currentValue", currentValue);

			String scriptResult;

			if (useGroovy) {
				// The cast to String succeeds only when the expression returns a String or null.
				scriptResult = (String)expression.eval();
			}
			else {
				scriptResult = expression.evalTemplate();
			}

			// A blank result stops here when empty values are ignored, or when there was no
			// property to delete. Example: property exists, ignoreEmptyValue off, result "  ", so
			// execution falls through and the property is deleted below.
			if ((ignoreEmptyValue || currentValue == null) && (StringUtils.isBlank(scriptResult))) {
				return;
			}
			
			// Checked after both switches; for deletes it stays the validation result, since the
			// value returned by deleteProperty is not kept.
			ServiceResult validationResult = null;
			if (StringUtils.isBlank(scriptResult)) {
				switch (entity) {
				case "issue":
					validationResult = issuePropertyService.validateDeleteProperty(getCallerUser(transientVars, args), issue.getId(), propertyName, new EntityPropertyOptions.Builder().skipPermissionChecks().build());
					if (validationResult.isValid()) {
						issuePropertyService.deleteProperty(getCallerUser(transientVars, args), (EntityPropertyService.DeletePropertyValidationResult) validationResult);
					}
					break;
				case "project":
					validationResult = projectPropertyService.validateDeleteProperty(getCallerUser(transientVars, args), issue.getProjectId(), propertyName, new EntityPropertyOptions.Builder().skipPermissionChecks().build());
					if (validationResult.isValid()) {
						projectPropertyService.deleteProperty(getCallerUser(transientVars, args), (EntityPropertyService.DeletePropertyValidationResult) validationResult);
					}
					break;
				case "user":
				// Any entity other than issue or project, not only "user", deletes the calling
				// user's property.
				default:
					validationResult = userPropertyService.validateDeleteProperty(getCallerUser(transientVars, args), getCallerUser(transientVars, args).getId(), propertyName, new EntityPropertyOptions.Builder().skipPermissionChecks().build());
					if (validationResult.isValid()) {
						userPropertyService.deleteProperty(getCallerUser(transientVars, args), (EntityPropertyService.DeletePropertyValidationResult) validationResult);
					}
					break;
				}
			}
			else {
				switch (entity) {
				case "issue":
					validationResult = issuePropertyService.validateSetProperty(getCallerUser(transientVars, args), issue.getId(), new EntityPropertyService.PropertyInput(scriptResult, propertyName), new EntityPropertyOptions.Builder().skipPermissionChecks().build());
					if (validationResult.isValid()) {
						// The set result replaces the validation result, so the check below also
						// reports failures from the write itself.
						validationResult = issuePropertyService.setProperty(getCallerUser(transientVars, args), (EntityPropertyService.SetPropertyValidationResult) validationResult);
					}
					break;
				case "project":
					validationResult = projectPropertyService.validateSetProperty(getCallerUser(transientVars, args), issue.getProjectId(), new EntityPropertyService.PropertyInput(scriptResult, propertyName), new EntityPropertyOptions.Builder().skipPermissionChecks().build());
					if (validationResult.isValid()) {
						validationResult = projectPropertyService.setProperty(getCallerUser(transientVars, args), (EntityPropertyService.SetPropertyValidationResult) validationResult);
					}
					break;
				case "user":
				default:
					validationResult = userPropertyService.validateSetProperty(getCallerUser(transientVars, args), getCallerUser(transientVars, args).getId(), new EntityPropertyService.PropertyInput(scriptResult, propertyName), new EntityPropertyOptions.Builder().skipPermissionChecks().build());
					if (validationResult.isValid()) {
						validationResult = userPropertyService.setProperty(getCallerUser(transientVars, args), (EntityPropertyService.SetPropertyValidationResult) validationResult);
					}
					break;
				}
			}
			// Each error message becomes a tab-indented line, e.g. messages "A" and "B" give
			// "\tA\n\tB\n" in the exception text; an invalid result with no messages still throws,
			// with an empty list.
			if (!validationResult.isValid()) {
			     final ErrorCollection errorCollection = validationResult.getErrorCollection();
			     final StringBuilder sb = new StringBuilder();
			     if (errorCollection.hasAnyErrors()) {
			            for (final Iterator iter = errorCollection.getErrorMessages().iterator(); iter.hasNext();) {
			                final String errMsg = (String) iter.next();
			                sb.append("\t" + errMsg + "\n");
			            }
			        }
			     throw new IllegalArgumentException("Property could not be set because of error(s): " + sb.toString());
			 }
		}
	}
}
