/*
 * Workflow validator that runs the user tests configured in args through the user service and,
 * when any test reports an error, passes a failure message to the base class. The message is the
 * configured errorMessage, or one built from the collected errors when that is blank, and it is
 * tied to the configured user field unless the user source is the current user.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.ErrorCollectionUtils;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.GenericUserService;
import com.fenvedex.jsd.adapter.JSDAdapterService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GenericUserValidator extends GenericValidator
{
    /**
     * Runs the configured user tests and returns their errors; its result alone decides whether
     * anything is reported.
     */
    private final GenericUserService genericUserService;

	public GenericUserValidator(WorkflowUtils workflowUtils,
			FieldCollectionsUtils fieldCollectionsUtils,
			PluginLicenseManager licenseManager, ScriptManager scriptManager,
			JSDAdapterService jsdAdapterService,
			GenericUserService genericUserService,
			LogManagerFactory logManagerFactory,
			ExecutionLogsService executionLogsService) 
	{
		super(workflowUtils, fieldCollectionsUtils, licenseManager, scriptManager,
				jsdAdapterService, logManagerFactory, executionLogsService);
		this.genericUserService = genericUserService;
	}

	@Override
	protected void doValidate(Map transientVars, Map args, PropertySet ps)
			throws InvalidInputException, WorkflowException 
	{
		@SuppressWarnings("unchecked")
		ErrorCollection errors = genericUserService.executeUserTests(getIssue(), transientVars, args, ps);
		
		String errorMessage = (String)args.get("errorMessage");
		if (errors.hasAnyErrors())
		{
			// A blank message (null, empty or whitespace only) falls back to text built from all
			// collected errors.
			if (StringUtils.isBlank(errorMessage)) 
			{
				errorMessage = ErrorCollectionUtils.buildErrorMessage(errors, "");
			}
			
			Field userField = null;
			String fromUserType = (String)args.get("fromUserType");
			// For "currentUser" userField stays null, so the message is not tied to a field; a
			// missing fromUserType still looks up the field.
			if (!"currentUser".equals(fromUserType))
			{
				String userFieldId = (String)args.get("userField");
				userField = workflowUtils.getFieldFromKey(userFieldId);
			}
				
			// Reached only when errors exist; otherwise doValidate returns without reporting
			// anything.
			setExceptionMessage(userField, errorMessage, errorMessage, transientVars, false);
		}
	}	
}
