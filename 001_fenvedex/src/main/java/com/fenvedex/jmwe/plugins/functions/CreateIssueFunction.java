/*
 * Creates one or more Jira issues from a workflow transition, driven by string arguments from the
 * post-function's configuration. executeFunction parses every option up front: project, issue
 * type, parent, the fields-to-set JSON, the link type and the comment settings. If the optional
 * Groovy condition passes, it loops once, or once per element of an iteration script's result.
 * Each pass validates and creates an issue as the chosen user, with the authentication context
 * switched and always restored. Fields the input parameters cannot carry are written after
 * creation. The pass then links subtasks, runs an optional post-creation script and may comment on
 * the transitioning issue.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.UpdateIssueRequest;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.LinkUtil;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Post-function whose dependencies all arrive through the constructor; script evaluation, issue
 * lookup and updates of the current issue go through the inherited base-class helpers.
 */
public class CreateIssueFunction extends AbstractPreserveChangesPostFunction {

	private Logger log = LoggerFactory.getLogger(CreateIssueFunction.class);

	/**
	 * Services used only by this subclass; scriptManager is also passed to the superclass and kept
	 * here to build each GroovyExpression.
	 */
	private final CommentManager commentManager;
	private final IssueLinkManager issueLinkManager;
	private final IssueLinkTypeManager issueLinkTypeManager;
	private final UserManager userManager;

	private final IssueTypeManager issueTypeManager;
	private final IssueService issueService;
	private final ProjectManager projectManager;
	private final SubTaskManager subTaskManager;
	private final FieldManager fieldManager;
	private final FieldValueService fieldValueService;
	private final FieldCollectionsUtils fieldCollectionsUtils;
	private final ScriptManager scriptManager;
	private final JiraAuthenticationContext authenticationContext;
	
	public CreateIssueFunction(
			WorkflowUtils workflowUtils, 
			ThirdPartyPluginLicenseStorageManager licenseManager, 
			IssueUpdater issueUpdater,
			IssueManager issueManager,
			BuildUtilsInfo buildUtilsInfo,
			IssueIndexManager indexManager,
			CommentManager commentManager,
			IssueLinkManager issueLinkManager,
			IssueLinkTypeManager issueLinkTypeManager,
			UserManager userManager,
			IssueTypeManager issueTypeManager,
			IssueService issueService,
			ProjectManager projectManager,
			SubTaskManager subTaskManager,
			FieldManager fieldManager,
			FieldValueService fieldValueService,
			FieldCollectionsUtils fieldCollectionsUtils,
			PreferencesService preferencesService,
			ScriptManager scriptManager,
			JiraAuthenticationContext authenticationContext)
	{
		super( licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils, preferencesService, scriptManager );
		this.commentManager = commentManager;
		this.issueLinkManager = issueLinkManager;
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.userManager = userManager;
		
		this.issueTypeManager = issueTypeManager;
		this.issueService = issueService;
		this.projectManager = projectManager;
		this.subTaskManager = subTaskManager;
		this.fieldManager = fieldManager;
		this.fieldValueService = fieldValueService;
		this.fieldCollectionsUtils = fieldCollectionsUtils;
		this.scriptManager = scriptManager;
		this.authenticationContext = authenticationContext;
	}

	/**
	 * Reads all configuration before the condition is evaluated, so a malformed fields-to-set JSON
	 * or link type fails the transition even when the condition would be false.
	 */
	@Override
	public void executeFunction(Map aTransientVars, Map args, PropertySet ps, MyIssueChangeHolder aHolder) throws WorkflowException {

        // Holds either a literal project key or one of the sentinels "$calculated$" and
        // "$sameAsCurrentIssue$", which the loop below checks for.
        String projectKey = (String) args.get("projectKey");
        String calculatedProjectKey = Utils.decodeTemplate((String) args.get("calculatedProjectKey"));
        String calculatedIssueType = Utils.decodeTemplate((String) args.get("calculatedIssueType"));

        String issueTypeId = (String) args.get("issuetype");
        String parentIssueKeyType = (String) args.get("parentIssueType");
        String calculatedParentIssueKeyOrScript = Utils.decodeTemplate((String) args.get("calculatedParentIssue"));
        String runAsUser = (String) args.get("runAsUser");
        // Flags are on only when the argument equals "yes" exactly; a missing argument reads as
        // off.
        boolean bRunPostCreationScript = "yes".equals(args.get("runPostCreationScript"));

        String fieldsToSetJSON = Utils.decodeTemplate((String) args.get("fieldsToSet"));
        WorkflowCreateIssueFunction.FieldsToSet fieldsToSet = null;
        try 
        {
        	// Jackson maps the JSON object onto FieldsToSet, which is iterated below as field id
        	// to FieldAction entries.
        	fieldsToSet = new ObjectMapper().readValue(fieldsToSetJSON, WorkflowCreateIssueFunction.FieldsToSet.class);
        }
        catch (IOException ioe)
        {
        	// The offending JSON is included in the message so the bad configuration can be
        	// spotted.
        	throw new IllegalArgumentException("Invalid fields to set option: " + fieldsToSetJSON, ioe);
        }

        boolean bCommentIssue = "yes".equals(args.get("commentIssue"));
        String commentType = (String) args.get("commentType");
        String commentStringOrScript = Utils.decodeTemplate((String) args.get("comment"));
        boolean bSendCommentNotification = "yes".equals(args.get("sendNotification"));
        
        String restrictToGroup = (String) args.get("restrictToGroup");
        // A blank group is passed to the comment manager as null rather than as an empty string.
        if (StringUtils.isBlank(restrictToGroup)) {
            restrictToGroup = null;
        }

        String restrictToRoleIDStr = (String) args.get("restrictToProjectRole");
        Long restrictToRoleID = null;
        if (StringUtils.isNotBlank(restrictToRoleIDStr)) {
            // A non-numeric role id throws NumberFormatException here and stops the post-function.
            restrictToRoleID = Long.parseLong(restrictToRoleIDStr);
        }

        boolean restrictToInternal = "yes".equalsIgnoreCase((String) args.get("restrictToInternal"));
        Map<String, JSONObject> commentProperties = null;
        // Unlike the other flags, this one is compared case-insensitively.
        if (restrictToInternal) {
            commentProperties = new HashMap<String, JSONObject>();
            try {
                // If the JSON cannot be built, the error is only logged and the comment is still
                // created, with an empty properties map.
                commentProperties.put("sd.public.comment", new JSONObject("{internal:true}"));
            } catch (JSONException e) {
                log.error("Error creating Internal comment", e);
            }
        }

        String rawLinkType = (String) args.get("selectedLinkType");
        // The link type must have the form "direction:id"; for example, "inward:10000:x" splits
        // into three parts and is rejected.
        if ( (!StringUtils.isBlank(rawLinkType)) && (rawLinkType.split(":").length != 2)) {
            throw new IllegalArgumentException("Create Issue post-function is not configured with a valid link type ID.");
            
        }
        Long linkTypeId = null;

        boolean isInwardLink = false;
        if ( !StringUtils.isBlank(rawLinkType) ) {
            //inward:10000
            isInwardLink = rawLinkType.split(":")[0].equalsIgnoreCase("inward");
            try {
                linkTypeId = new Long(Long.parseLong(rawLinkType.split(":")[1]));
            } catch (NumberFormatException e) {
                StringBuffer sb = new StringBuffer();
                // Reached when the id part is not a number, such as "inward:abc".
                throw new IllegalArgumentException(sb.append("Create Issue post-function not configured with a valid link type ID: ").append(rawLinkType).append(" can not be parsed.").toString());
            }            
        }

        MutableIssue issue = getIssue(aTransientVars);
        
        // A null expression means no condition is configured, so creation goes ahead.
        GroovyExpression groovyExpression = groovyCondition(aTransientVars, args, ps);
        if (groovyExpression == null || groovyExpression.evalAsBoolean() )
        {

        	// A list holding a single null makes the loop run exactly once, with "it" bound to
        	// null in every script.
        	Iterable<?> iterator = Collections.singletonList(null);
        	if ("yes".equals(args.get("createMultiple")))
        	{
        		GroovyExpression expression = new GroovyExpression(
        				Utils.decodeTemplate((String)args.get("iterationScript")), 
        				new WorkflowContext(aTransientVars, args, ps).toString(), 
        				scriptManager);
        		expression.addVariable("transientVars", aTransientVars);
				expression.addIssueVariable("issue", issue);
				expression.addIssueVariable("originalIssue", getOriginalIssue(aTransientVars));
        		// The script's result must be Iterable, or the cast throws; an empty iterable
        		// creates no issues.
        		iterator = (Iterable<?>) expression.eval();
        	}
        	
        	// Each element becomes "it" for the project, issue type, field, parent, post-creation
        	// and comment scripts of that pass.
        	for(Object val : iterator )
        	{
        		Long projectId;
        		if (projectKey.equals("$calculated$"))
				{
					GroovyExpression expression = new GroovyExpression(calculatedProjectKey, 
		    				new WorkflowContext(aTransientVars, args, ps).toString(), 
		    				scriptManager);
					expression.addVariable("transientVars", aTransientVars);
					expression.addVariable("it", val);
					expression.addIssueVariable("issue", issue);
					expression.addIssueVariable("originalIssue", getOriginalIssue(aTransientVars));
		    		// A String result is first tried as a numeric project id and then as a project
		    		// key; "10200" gives id 10200, while "ABC" is looked up by key.
		    		Object res = expression.eval();
		    		if (res instanceof String)
				    	{
							try {
								projectId = Long.parseLong((String)res);
							} catch(NumberFormatException nfe) {
					            Project p = projectManager.getProjectByCurrentKey((String) res);
					            if (p == null) throw new IllegalArgumentException("Invalid project key: "+res);
					            projectId = p.getId();
							}
				    	}
					else
						try {
							// Any other result must already be a Long; an Integer, for example,
							// fails the cast and is reported as an invalid script.
							projectId = (Long) res;
						} catch(Exception e) {
							throw new IllegalArgumentException("Invalid project key script", e);
						}
				} else if (projectKey.equals("$sameAsCurrentIssue$")) {
		            // The new issue goes into the same project as the transitioning issue.
		            projectId = issue.getProjectObject().getId();
		        } else {
			        Project p = projectManager.getProjectByCurrentKey(projectKey);
			        if (p == null) throw new IllegalArgumentException("Invalid project key: "+projectKey);
			        projectId = p.getId();
				}

	        	String issueTypeIdValue = issueTypeId;
	        	if ("$calculated$".equals(issueTypeId)) {
	        		GroovyExpression expression = new GroovyExpression(calculatedIssueType, 
	        				new WorkflowContext(aTransientVars, args, ps).toString(), 
	        				scriptManager);
	        		expression.addVariable("transientVars", aTransientVars);
					expression.addVariable("it", val);
					expression.addIssueVariable("issue", issue);
					expression.addIssueVariable("originalIssue", getOriginalIssue(aTransientVars));
	        		// The script may return an id string, an issue type name or a number.
	        		Object res = expression.eval();
	        		if (res instanceof String)
			    	{
				    	issueTypeIdValue = (String) res;
						try {
				            // This parse only tests whether the string is numeric; if it is, the
				            // string itself is used as the id.
				            Long.parseLong((String) res);
				        } catch (NumberFormatException nfe) {
				        	//if it is not a long, try to get the issue type by name
				            for (IssueType issueType : issueTypeManager.getIssueTypes()) {
				                // Names are matched exactly and the first match wins; if none
				                // matches, the name stays as the id and the lookup below rejects
				                // it.
				                if (issueType.getName().equals(res)) {
				                	issueTypeIdValue = issueType.getId();
				                	break;
				                }
				            }
				        }
			    	}
					else if (res instanceof Number)
					{
						// A number such as 10001L becomes the id string "10001".
						issueTypeIdValue = res.toString();
					}
					else
					{
						// Anything else, including null, is rejected.
						throw new IllegalArgumentException("Create Issue post-function: invalid value for calculated issue type script:" + res);
					}
	        	}
	        	
	            IssueType issueType = issueTypeManager.getIssueType(issueTypeIdValue);
	
	            if (issueType == null) throw new IllegalArgumentException("Create Issue post-function: could not find issue type "+issueTypeIdValue);
	
	            IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();
	            // Skipping the screen check lets fields be set even when they are not on the
	            // create screen; defaults fill any field that is not provided.
	            issueInputParameters.setSkipScreenCheck(true);
	            issueInputParameters.setApplyDefaultValuesWhenParameterNotProvided(true);
	            issueInputParameters.setProjectId(projectId).setIssueTypeId(issueTypeIdValue);
	            ApplicationUser runAs;
	            // The project and issue type context is passed to the field value service when it
	            // converts each value.
	            IssueContextImpl impl = new IssueContextImpl(projectId, issueTypeIdValue);
	            if (StringUtils.isBlank(runAsUser))
	            {
	                // With no run-as user configured, the issue is created as the user returned by
	                // getCallerUser.
	                runAs = getCallerUser(aTransientVars, args);
	            }
	            else
	            {
	                runAs = userManager.getUserByNameEvenWhenUnknown(runAsUser);
	            }
	
	            //Set link
	            if (linkTypeId != null) {
	                IssueLinkType issueLinkType = LinkUtil.getIssueLinkType(issueLinkTypeManager, linkTypeId);
	                // System link types are skipped, so no link is requested for them.
	                if (!issueLinkType.isSystemLinkType()) {
	                    issueInputParameters.addCustomFieldValue("issuelinks-linktype", new String[] {isInwardLink ?issueLinkType.getOutward() : issueLinkType.getInward() }); //Yes, that looks awkward but its the API's way of indicating direction
	                    // The three issuelinks parameters ask the create call itself to link the
	                    // new issue to the transitioning issue by its key.
	                    issueInputParameters.addCustomFieldValue("issuelinks-issues", new String[] {issue.getKey()});
	                    issueInputParameters.addCustomFieldValue("issuelinks", new String[] {"issuelinks"});
	                }
	            }
	
	            IssueService.CreateValidationResult createValidationResult = null;
	            Issue parentIssue = null;
	
	            // The previous user is saved so the finally block can restore it; it is also given
	            // to field scripts as currentUser, since the context is switched before they run.
	            ApplicationUser oldUser = authenticationContext.getLoggedInUser();
	            // Collects the actions that IssueInputParameters cannot apply; they are written to
	            // the created issue after it exists.
	            WorkflowCreateIssueFunction.FieldsToSet fieldsToSetAfterCreation = new WorkflowCreateIssueFunction.FieldsToSet();
	            IssueService.IssueResult issueResult;
	            try
	            {
	                authenticationContext.setLoggedInUser(runAs);
	
	                for (Map.Entry<String, WorkflowCreateIssueFunction.FieldAction> fieldActionEntry : fieldsToSet.entrySet())
	                {
	                    // Fields in the non-input-parameter set, and the resolution, are deferred
	                    // to after creation.
	                    if (fieldCollectionsUtils.getNonIssueInputParamFields().contains(fieldActionEntry.getKey()) ||
	                        fieldActionEntry.getKey().equals(IssueFieldConstants.RESOLUTION))
	                    {
	                        fieldsToSetAfterCreation.put(fieldActionEntry.getKey(), fieldActionEntry.getValue());
	                    }
	                    else
	                    {
		                    // "copy" takes the value from the transitioning issue, and "set" uses
		                    // the configured literal; any other action is treated as a Groovy
		                    // script.
		                    if (fieldActionEntry.getValue().getAction().equals("copy"))
		                    {
		                    	FieldValueHolder fvh = this.fieldValueService.createFieldValueHolder(issue, fieldActionEntry.getKey());
		                        this.fieldValueService.addValueToIssueInputParameters(issueInputParameters, fieldActionEntry.getKey(), fvh, impl);
		                    }
		                    else if (fieldActionEntry.getValue().getAction().equals("set"))
		                    {
		                    	FieldValueHolder fvh = new FieldValueHolder(fieldActionEntry.getValue().getValue());
		                        this.fieldValueService.addValueToIssueInputParameters(issueInputParameters, fieldActionEntry.getKey(), fvh, impl);
		                    }
		                    else // groovy evaluation: expression or template
		                    {
			            		GroovyExpression expression = new GroovyExpression(fieldActionEntry.getValue().getValue(), 
			            				new WorkflowContext(aTransientVars, args, ps).toString(), 
			            				scriptManager);
			            		expression.addVariable("transientVars", aTransientVars);
			            		expression.addVariable("currentUser", oldUser);
			            		expression.addVariable("it", val);
			    				expression.addIssueVariable("issue", issue);
			    				expression.addIssueVariable("originalIssue", getOriginalIssue(aTransientVars));
			            		Object res;
			            		if (fieldActionEntry.getValue().getAction().equals("template"))
			            		{
			            			// Only "template" is evaluated as a template; every other
			            			// scripted action runs as an expression.
			            			res = expression.evalTemplate();
			            		}
			            		else
			            		{
									res = expression.eval();
			            		}
			            		// The raw script result is converted into a FieldValueHolder for
			            		// the target field before it is added to the input parameters.
			            		FieldValueHolder fvh = this.fieldValueService.createFieldValueHolderFomGroovyResult(res, fieldActionEntry.getKey());
			            		this.fieldValueService.addValueToIssueInputParameters(issueInputParameters, fieldActionEntry.getKey(), fvh, impl);
		                    }
	                    }
	                }
	                if (issueType.isSubTask())
	                {
	                	// A subtask needs a parent: parentIssueType must be present, and unless it
	                	// is "currentIssue", the key or script must not be blank.
	                	if (StringUtils.isBlank(parentIssueKeyType) || (!parentIssueKeyType.equals("currentIssue") && StringUtils.isBlank(calculatedParentIssueKeyOrScript)))
	                        throw new IllegalArgumentException("Create Issue post-function: issue to create is a subtask and no parent issue key was provided");
	                    if (parentIssueKeyType.equals("currentIssue")) 
	                    {
	                        parentIssue = issue;
	                    } 
	                    else if (parentIssueKeyType.equals("calculated")) 
	                    {
		            		GroovyExpression expression = new GroovyExpression(calculatedParentIssueKeyOrScript, 
		            				new WorkflowContext(aTransientVars, args, ps).toString(), 
		            				scriptManager);
		            		expression.addVariable("transientVars", aTransientVars);
		            		expression.addVariable("it", val);
		    				expression.addIssueVariable("issue", issue);
		    				expression.addIssueVariable("originalIssue", getOriginalIssue(aTransientVars));
		            		Object parentIssueKey = expression.eval();
		                	// The parent script must return a String issue key; for instance, a
		                	// returned Issue object is rejected.
		                	if (parentIssueKey == null || !(parentIssueKey instanceof String))
		                        throw new IllegalArgumentException("Create Issue post-function: calculated parent issue should be a String");
	                        parentIssue = issueManager.getIssueByCurrentKey((String) parentIssueKey);
	                        if (parentIssue == null)
		                        throw new IllegalArgumentException("Create Issue post-function: calculated parent issue does not exist: "+parentIssueKey);
	                    } 
	                    else 
	                    {
	                        // Any other parentIssueType treats the configured text as a literal
	                        // issue key.
	                        parentIssue = issueManager.getIssueByCurrentKey(calculatedParentIssueKeyOrScript);
	                        if (parentIssue == null)
	                        	throw new IllegalArgumentException("Create Issue post-function: specified parent issue does not exist: "+calculatedParentIssueKeyOrScript);
	                    }
	
	                    // The parent must itself not be a subtask.
	                    if (parentIssue.getIssueTypeObject().isSubTask())
	                        throw new IllegalArgumentException("Create Issue post-function: cannot create a subtask with a subtask as parent");
	                    
	                    // Subtasks are validated against the parent's id, and other issue types
	                    // through validateCreate.
	                    createValidationResult = issueService.validateSubTaskCreate(runAs, parentIssue.getId(), issueInputParameters);
	                } 
	                else 
	                {
	                    createValidationResult = issueService.validateCreate(runAs, issueInputParameters);
	                }
	
	                // Builds one message from the general error messages, followed by each field
	                // error as "Field name: message".
	                if (!createValidationResult.isValid()) {
	            	    ErrorCollection errorCollection = createValidationResult.getErrorCollection();
	            	    StringBuilder sb = new StringBuilder();
	            	    if (errorCollection.hasAnyErrors()) {
	            	        sb.append("Field validation error(s) while creating new issue:\n");
	            	        Iterator iter = errorCollection.getErrorMessages().iterator();
	            	        while(iter.hasNext()) {
	            	            String errMsg = (String) iter.next();
	            	            sb.append("\t"+errMsg+"\n");
	            	        }
	            	        iter = errorCollection.getErrors().keySet().iterator();
	            	        while(iter.hasNext()) {
	            	            String fieldName = (String) iter.next();
	            	            sb.append("\tField "+fieldName+": "+(String)errorCollection.getErrors().get(fieldName)+"\n");
	            	        }
	            	    }
	            		throw new IllegalArgumentException("Issue could not be created because of validation errors: "+sb.toString());
	                }
	
	                // The resolution is cleared on the issue about to be created; a configured
	                // resolution is applied only afterwards, through the deferred fields.
	                if (createValidationResult.getIssue().getResolutionId() != null) 
	                {
	                    // the new issue is created without a resolution
	                    createValidationResult.getIssue().setResolutionId(null);
	                }
	
	                // Creation happens inside the try block, so it still runs while runAs is the
	                // logged-in user.
	                issueResult = issueService.create(runAs, createValidationResult);
	            }
	            finally
	            {
	                // Restores the previous user even when validation or creation throws.
	                authenticationContext.setLoggedInUser(oldUser);
	            }
	
	        	// The create call can still fail after validation passed; its errors are formatted
	        	// the same way.
	        	if (!issueResult.isValid()) {
	    	        ErrorCollection errorCollection = issueResult.getErrorCollection();
	        	    StringBuilder sb = new StringBuilder();
	        	    if (errorCollection.hasAnyErrors()) 
	        	    {
	        	        sb.append("Field validation error(s) while creating new issue:\n");
	        	        Iterator iter = errorCollection.getErrorMessages().iterator();
	        	        while(iter.hasNext()) {
	        	            String errMsg = (String) iter.next();
	        	            sb.append("\t"+errMsg+"\n");
	        	        }
	        	        iter = errorCollection.getErrors().keySet().iterator();
	        	        while(iter.hasNext()) {
	        	            String fieldName = (String) iter.next();
	        	            sb.append("\tField "+fieldName+": "+(String)errorCollection.getErrors().get(fieldName)+"\n");
	        	        }
	        	    }
	        		throw new IllegalArgumentException("Issue could not be created because of validation errors: "+sb.toString());
	        	} 
	        	else 
	        	{
	                // All deferred field changes in this pass are recorded in one change holder.
	                DefaultIssueChangeHolder changeHolder = new DefaultIssueChangeHolder();
	                for (Map.Entry<String, WorkflowCreateIssueFunction.FieldAction> fieldActionEntry : fieldsToSetAfterCreation.entrySet())
	                {
	                    // The deferred key is resolved to a Field, because setFieldValue works on
	                    // Field objects rather than ids.
	                    Field f = fieldManager.getField(fieldActionEntry.getKey());
	                    
	                    if (fieldActionEntry.getValue().getAction().equals("copy"))
	                    {
	                    	FieldValueHolder fvh = this.fieldValueService.createFieldValueHolder(issue, fieldActionEntry.getKey());
	                    	this.fieldValueService.setFieldValue(issueResult.getIssue(), f, fvh, null, changeHolder, false, false);
	                    }
	                    else if (fieldActionEntry.getValue().getAction().equals("set"))
	                    {
	                    	FieldValueHolder fvh = new FieldValueHolder(fieldActionEntry.getValue().getValue());
	                    	this.fieldValueService.setFieldValue(issueResult.getIssue(), f, fvh, null, changeHolder, false, false);
	                    }
	                    else // groovy evaluation: expression or template
	                    {
		            		// Unlike the scripts run before creation, these scripts get no
		            		// currentUser variable, and by now the previous user is logged in
		            		// again.
		            		GroovyExpression expression = new GroovyExpression(fieldActionEntry.getValue().getValue(), 
		            				new WorkflowContext(aTransientVars, args, ps).toString(), 
		            				scriptManager);
		            		expression.addVariable("transientVars", aTransientVars);
		            		expression.addVariable("it", val);
		    				expression.addIssueVariable("issue", issue);
		    				expression.addIssueVariable("originalIssue", getOriginalIssue(aTransientVars));
		            		Object res;
		            		if (fieldActionEntry.getValue().getAction().equals("template"))
		            		{
		            			res = expression.evalTemplate();
		            		}
		            		else
		            		{
								res = expression.eval();
		            		}
		            		FieldValueHolder fvh = this.fieldValueService.createFieldValueHolderFomGroovyResult(res, fieldActionEntry.getKey());
							this.fieldValueService.setFieldValue(issueResult.getIssue(), f, fvh, null, changeHolder, false, false);
	                    }
	                }
	
	                // Deferred values are saved in a single update, without an event or email, and
	                // only when at least one field was deferred.
	                boolean update = !fieldsToSetAfterCreation.isEmpty();
	                if (update)
	                {
	                    issueManager.updateIssue(runAs, issueResult.getIssue(), UpdateIssueRequest.builder().eventDispatchOption(EventDispatchOption.DO_NOT_DISPATCH).sendMail(false).build());
	                }
	            }
	
	            if (issueType.isSubTask())
	            {
	                try
	                {
	                    // If the subtask link cannot be created, the error is only logged; the new
	                    // issue stays without the link.
	                    subTaskManager.createSubTaskIssueLink(parentIssue, issueResult.getIssue(), runAs);
	                }
	                catch (CreateException e)
	                {
	                    log.error("Could not create subtask issue link between " + parentIssue.getKey() + " and " + issueResult.getIssue().getKey());
	                }
	            }
	            // Each pass overwrites newIssue, so after the loop it holds the last issue
	            // created; later scripts can also read it through transientVars.
	            aTransientVars.put("newIssue", issueResult.getIssue());
	
	            if (bRunPostCreationScript)
	            {
	                try
	                {
	                    // The post-creation script runs as the run-as user, and the previous user
	                    // is restored in the finally block.
	                    authenticationContext.setLoggedInUser(runAs);
	                    
	            		GroovyExpression expression = new GroovyExpression(Utils.decodeTemplate((String)args.get("postCreationScript")), 
	            				new WorkflowContext(aTransientVars, args, ps).toString(), 
	            				scriptManager);
	            		expression.addVariable("transientVars", aTransientVars);
	            		expression.addVariable("it", val);
	    				expression.addIssueVariable("issue", issue);
	    				expression.addIssueVariable("originalIssue", getOriginalIssue(aTransientVars));
						expression.addVariable("newIssueKey", issueResult.getIssue().getKey());
						expression.addVariable("newIssue", issueResult.getIssue());
						// The map starts with the transitioning issue and its change holder and is
						// passed to eval.
						Map<MutableIssue, MyIssueChangeHolder> map = new HashMap<MutableIssue, MyIssueChangeHolder>();
						map.put(issue, aHolder);
	                    expression.eval(map);

	                    for ( Map.Entry<MutableIssue, MyIssueChangeHolder> article : map.entrySet())
	                    {
		                    // Each changed entry in the map is saved as the caller user; the
		                    // transitioning issue is saved only when shouldUpdateCurrentIssue
		                    // agrees, while other issues are saved whenever they changed.
		                    if (article.getValue().isChanged() && (article.getKey()!= issue || shouldUpdateCurrentIssue(issue, aTransientVars, args)))
		                    {
		                    	updateIssue(article.getKey(), article.getValue().getChangeItems(), getCallerUser(aTransientVars, args), false, true);
		                    }
	                    }
	                }
	                finally
	                {
	                    authenticationContext.setLoggedInUser(oldUser);
	                }
	            }
	
	            if (bCommentIssue)
	            {
	            	String commentString;
	            	// Only "expression" and "template" run as scripts, and both can use newIssue
	            	// and newIssueKey; any other comment type uses the configured text as written.
	            	if ("expression".equals(commentType) || "template".equals(commentType))
	            	{
	            		GroovyExpression expression = new GroovyExpression(commentStringOrScript, 
	            				new WorkflowContext(aTransientVars, args, ps).toString(), 
	            				scriptManager);
	            		expression.addVariable("transientVars", aTransientVars);
	            		expression.addVariable("it", val);
	    				expression.addIssueVariable("issue", issue);
	    				expression.addIssueVariable("originalIssue", getOriginalIssue(aTransientVars));
						expression.addVariable("newIssueKey", issueResult.getIssue().getKey());
						expression.addVariable("newIssue", issueResult.getIssue());
						if ("template".equals(commentType))
						{
							commentString = expression.evalTemplate();
						}
						else
						{
		            		// An expression must return a String or null; any other type fails
		            		// this cast.
		            		commentString = (String) expression.eval();
						}
	            	}
	            	else
	            	{
	            		commentString = commentStringOrScript;
	            	}
	                // A null, empty or whitespace-only comment is skipped; otherwise the trimmed
	                // text is posted.
	                if (commentString != null)
	                {
	                	commentString = commentString.trim();
			            if (StringUtils.isNotBlank(commentString)) {
			                // The comment goes on the transitioning issue, not the new one, and
			                // its author is the caller user, not the run-as user.
			                commentManager.create(issue, getCallerUser(aTransientVars, args), commentString, restrictToGroup, restrictToRoleID, new Date(), commentProperties, bSendCommentNotification);
			            }
	                }
	            }
        	}
        }
	}
}
