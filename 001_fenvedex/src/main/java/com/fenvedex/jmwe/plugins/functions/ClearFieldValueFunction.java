/*
 * Post-function that clears every configured field on the transitioning issue. It runs only when
 * no Groovy condition is configured or the condition evaluates to true. Each cleared value is
 * recorded in the shared change holder. The issue is persisted only if shouldUpdateCurrentIssue
 * allows it.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class ClearFieldValueFunction extends AbstractPreserveChangesPostFunction 
{
	/**
	 * Builds and applies the empty values for each listed field.
	 */
	private final FieldValueService fieldValueService;
	private final ScriptManager scriptManager;

	public ClearFieldValueFunction(WorkflowUtils workflowUtils, ThirdPartyPluginLicenseStorageManager licenseManager, IssueUpdater issueUpdater, IssueManager issueManager, BuildUtilsInfo buildUtilsInfo,
			IssueIndexManager indexManager, FieldValueService fieldValueService, PreferencesService preferencesService, ScriptManager scriptManager )
	{
		super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils, preferencesService, scriptManager  );
		this.fieldValueService = fieldValueService;
		this.scriptManager = scriptManager;
	}

	@SuppressWarnings( "unchecked" )
	@Override
	public void executeFunction( Map transientVars, Map args, PropertySet ps, MyIssueChangeHolder holder ) throws WorkflowException
	{       
		// Keys come from one comma-separated argument and are split without trimming, so each key
		// must match exactly.
		String fieldKeys = (String)args.get("fields");   
		
		MutableIssue issue = getIssue(transientVars);		

		GroovyExpression groovyExpression = groovyCondition( transientVars, args, ps ) ;
		// A null expression means no condition is configured, and the fields are cleared
		// unconditionally.
		if(groovyExpression==null || groovyExpression.evalAsBoolean())
		{
			for(String fieldKey : fieldKeys.split(","))
			{
				Field field = workflowUtils.getFieldFromKey( fieldKey );
				// An unknown key aborts at that point. Fields cleared before it stay changed on
				// the in-memory issue, but updateIssue is not reached.
				if(field==null)
				{
					throw new IllegalArgumentException("Error while executing function : field ["+fieldKey+"] not found");
				}

				// A holder built from a null value is what clears the field.
				FieldValueHolder newValue = fieldValueService.createFieldValueHolder( fieldKey, null );	
				// Change items accumulate in the caller's holder, which updateIssue reads
				// afterwards.
				fieldValueService.setFieldValue( issue, field, newValue, null, holder, false, false );
			}

			// When this returns false, the cleared values remain on the issue object and in the
			// holder without being saved here.
			if(shouldUpdateCurrentIssue(issue, transientVars, args))
			{
				updateIssue(issue, holder.getChangeItems(), getCallerUser(transientVars, args), false, true);
			}
		}
	}
}
