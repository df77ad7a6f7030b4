/*
 * Post-function that adds a comment to the transitioning issue. It stops early when the optional
 * Groovy condition is false. The text comes from the stored value, used literally or evaluated as
 * a Groovy expression or template. A null or blank result adds no comment. The comment is then
 * created with its author, optional group, project-role and internal restrictions, and a
 * notification flag.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CommentIssueFunction extends AbstractPreserveChangesPostFunction 
{
	private final CommentManager commentManager;
	private final UserManager userManager;
	private final ScriptManager scriptManager;

	public CommentIssueFunction(WorkflowUtils workflowUtils, ThirdPartyPluginLicenseStorageManager licenseManager, IssueUpdater issueUpdater, IssueManager issueManager,
			BuildUtilsInfo buildUtilsInfo, IssueIndexManager indexManager, CommentManager commentManager, UserManager userManager, PreferencesService preferencesService, ScriptManager scriptManager )
	{
		super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils, preferencesService, scriptManager  );
		this.commentManager = commentManager;	
		this.userManager = userManager;
		this.scriptManager = scriptManager;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void executeFunction( Map transientVars, Map args, PropertySet ps, MyIssueChangeHolder holder ) throws WorkflowException, JSONException
	{       
		// Only "yes", in any letter case, enables notification; a missing argument means no
		// notification.
		boolean sendNotification = "yes".equalsIgnoreCase( (String) args.get( "sendNotification" ) );

		MutableIssue issue = getIssue(transientVars);
		
		GroovyExpression groovyExpression = groovyCondition(transientVars, args, ps );
		// A null expression means no condition is configured, so the comment is always attempted.
		if(groovyExpression!=null && !groovyExpression.evalAsBoolean())
		{
			return;
		}			

		// The stored value is decoded before use in every mode.
		String value = Utils.decodeTemplate( (String)args.get("value") );

		String commentString;

		// valueType "expression" evaluates Groovy and casts the result to String, "template"
		// renders a template, and any other or missing type uses the decoded text literally.
		boolean useGroovy = "expression".equals((String)args.get("valueType")); 
		boolean useTemplate = "template".equals((String)args.get("valueType"));  
		if(useGroovy || useTemplate)
		{
			GroovyExpression expression = new GroovyExpression(value, new WorkflowContext( transientVars, args, ps ).toString(), scriptManager);
			// The script can read transientVars, issue and originalIssue.
			expression.addVariable( "transientVars", transientVars );
			expression.addIssueVariable("issue", issue);
			expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars) );
			if(useGroovy)
			{
				commentString = (String) expression.eval();
			}
			else 
			{
				commentString = expression.evalTemplate();
			}
		} 
		else 
		{
			commentString = value;
		}
		// A null result, for example from an expression returning null, adds no comment.
		if(commentString==null) return;

		commentString = commentString.trim();
		// Whitespace-only text, such as "  \n", trims to empty and adds no comment.
		if(StringUtils.isBlank(commentString)) return;

		ApplicationUser runAsUser = getCallerUser(transientVars, args);
		if (StringUtils.isNotBlank((String)args.get("runAsUser")))
		{
			// A non-blank runAsUser argument makes that user the comment author instead of the
			// caller.
			runAsUser = (ApplicationUser)userManager.getUserByNameEvenWhenUnknown( (String)args.get("runAsUser") );
		}
		
		String restrictToGroup = (String)args.get("restrictToGroup");
		if (StringUtils.isBlank(restrictToGroup)){
			// A blank group is passed as null, so no group restriction is applied.
			restrictToGroup = null;
		}
		
		String restrictToRoleIDStr = (String)args.get("restrictToProjectRole");
		Long restrictToRoleID = null;
		if (StringUtils.isNotBlank(restrictToRoleIDStr)){
			// A non-numeric role id throws NumberFormatException, and no comment is created.
			restrictToRoleID = Long.parseLong(restrictToRoleIDStr);
		}
		
		boolean restrictToInternal = "yes".equalsIgnoreCase( (String)args.get( "restrictToInternal" ) );
		Map<String, JSONObject> commentProperties = null;
		if (restrictToInternal){
			commentProperties = new HashMap<String, JSONObject>();
			// Internal comments carry the sd.public.comment property with internal set to true.
			// The properties stay null otherwise.
			commentProperties.put("sd.public.comment", new JSONObject("{internal:true}"));
		}
		
		// The comment is timestamped with the current time when this post-function runs.
		commentManager.create( issue, runAsUser, commentString, restrictToGroup, restrictToRoleID, new Date(), commentProperties, sendNotification );
	}
}
