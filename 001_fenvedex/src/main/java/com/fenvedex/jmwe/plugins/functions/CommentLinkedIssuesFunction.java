/*
 * Adds a comment to each issue linked to the transitioning issue by one configured link type and
 * direction. Linked issues can be filtered by an optional Groovy condition. The comment text comes
 * from a literal value, a Groovy expression or a Groovy template. All settings are read from the
 * args map, and "selectedLinkType" is parsed as "direction:id" before any link is visited. A
 * failure on one linked issue is either rethrown or logged, depending on the preferences service;
 * when it is logged, the loop moves on to the next link.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Post-function that adds a comment to each linked issue according to its
 * direction and type.
 *
 */
public class CommentLinkedIssuesFunction extends AbstractPreserveChangesPostFunction{

    /**
     * Used to create the comments on the linked issues.
     */
    private final CommentManager commentManager;
    private final IssueLinkManager issueLinkManager;
    private final UserManager userManager;
    private final ScriptManager scriptManager;
    private final IssueLinkTypeManager issueLinkTypeManager;

    public CommentLinkedIssuesFunction(WorkflowUtils workflowUtils,
			ThirdPartyPluginLicenseStorageManager licenseManager,
			IssueUpdater issueUpdater, IssueManager issueManager,
			BuildUtilsInfo buildUtilsInfo, IssueIndexManager issueIndexManager,
			CommentManager commentManager, IssueLinkManager issueLinkManager, UserManager userManager,
			PreferencesService preferencesService ,ScriptManager scriptManager, IssueLinkTypeManager issueLinkTypeManager) {
		super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, issueIndexManager, 
				 workflowUtils,  preferencesService, scriptManager);
        this.commentManager = commentManager;
        this.issueLinkManager = issueLinkManager;
        this.userManager = userManager;
		// Kept here as well as being passed to the superclass, because each expression or template
		// value is compiled with it.
		this.scriptManager = scriptManager;
		this.issueLinkTypeManager = issueLinkTypeManager;
	}

    @Override
    public void executeFunction(Map transientVars, Map args, PropertySet ps, MyIssueChangeHolder holder) {
        // Notifications are sent only when the setting is "yes" in any case; an absent setting
        // gives false, since equalsIgnoreCase(null) is false.
        boolean sendNotification = "yes".equalsIgnoreCase((String) args.get("sendNotification"));
        MutableIssue issue = this.getIssue(transientVars);

        String rawLinkType = (String) args.get("selectedLinkType");
        // The value must split into exactly two parts, e.g. "inward:10003"; "inward" and "a:b:c"
        // are rejected, and so is "inward:", because split drops trailing empty strings.
        if (StringUtils.isBlank(rawLinkType) || rawLinkType.split(":").length != 2) throw new IllegalArgumentException("CommentLinkedIssuesFunction is not configured with a valid link type ID.");
        // Any direction other than "inward" (in any case), such as "outward", is treated as
        // outward.
        boolean isInwardLink = rawLinkType.split(":")[0].equalsIgnoreCase("inward");
        Long  linkTypeId;
        try{
        	// A non-numeric id, e.g. "inward:abc", is reported with the raw setting in the
        	// message.
        	linkTypeId = new Long(Long.parseLong(rawLinkType.split(":")[1]));
        }catch(NumberFormatException nfe){
        	StringBuffer sb = new StringBuffer();
        	throw new IllegalArgumentException(sb.append("CommentLinkedIssuesFunction not configured with a valid link type ID: ")
        			.append(rawLinkType).append(	" can not be parsed.").toString());
        }
    	
        List<IssueLink> links = com.fenvedex.groovy.LinkUtil.getIssueLinks(issueLinkManager,issueLinkTypeManager,issueManager,  issue, linkTypeId, isInwardLink, true,true) ;
        
        for (IssueLink issueLink : links) {
        	// For inward links the linked issue is the source end of the link; for outward links
        	// it is the destination end.
        	Issue linkedIssue = isInwardLink ? issueLink.getSourceObject() : issueLink.getDestinationObject() ;
     		// The condition is fetched on every pass and bound to the current linked issue; a null
     		// condition lets every link through. This evaluation is outside the try block, so its
     		// errors are not handled by the per-issue catch below.
     		GroovyExpression groovyExpression = this.groovyCondition(transientVars, args, ps);
     		if(groovyExpression != null && !groovyExpression.addIssueVariable("linkedIssue", linkedIssue).evalAsBoolean()){
    				continue;
    			}
        	try {
        		String value = Utils.decodeTemplate((String) args
        				.get("value"));
        		// "expression" evaluates a script and "template" renders text; any other valueType
        		// uses the decoded value as literal text.
        		boolean useGroovy = "expression".equals(args.get("valueType"));
        		boolean useTemplate = "template".equals(args.get("valueType"));
        		String commentString;
        		if (useGroovy || useTemplate) {
        			GroovyExpression groovyCondition = new GroovyExpression(
        					value, new WorkflowContext(transientVars, args, ps)
        							.toString(), scriptManager);
        			// The script sees the transitioning issue, the original issue, the linked
        			// issue and the raw transientVars.
        			groovyCondition.addIssueVariable("issue", issue);
        			groovyCondition.addIssueVariable("originalIssue",
        					getOriginalIssue(transientVars));
        			groovyCondition
        					.addIssueVariable("linkedIssue", linkedIssue);
        			groovyCondition.addVariable("transientVars", transientVars);
        			if (useGroovy) {
        				// A script result that is not a String fails this cast, and the per-issue
        				// catch handles the failure.
        				commentString = (String) groovyCondition
        						.eval();
        			} else {
        				commentString = groovyCondition.evalTemplate();
        			}
        		} else {
        			commentString = value;
        		}

        		// A null result, or a result that is only whitespace, skips this linked issue
        		// without adding a comment.
        		if (commentString == null) {
        			continue;
        		}

        		commentString = commentString.trim();
        		if(StringUtils.isBlank(commentString)){
        			continue;
        		}

        		// The comment author is the caller unless a runAsUser name is configured. That
        		// name is resolved even if no such user exists.
        		ApplicationUser runAsUser =  this.getCallerUser(transientVars, args);
        		if(StringUtils.isNotBlank((String) args.get("runAsUser"))){
        			runAsUser = userManager.getUserByNameEvenWhenUnknown((String) args.get("runAsUser"));
        		}
        		String restrictToGroup = (String) args.get("restrictToGroup");
        		// A blank group is turned into null, which means no group restriction.
        		if(StringUtils.isBlank(restrictToGroup)){
        			restrictToGroup = null;
        		}
        		String restrictToRoleIDStr = (String) args.get("restrictToProjectRole");
        		Long restrictToRoleID = null;
        		if(StringUtils.isNotBlank(restrictToRoleIDStr)){
        			// A non-numeric role id throws NumberFormatException here, and the catch below
        			// handles it for this issue.
        			restrictToRoleID = Long.parseLong(restrictToRoleIDStr);
        		}
        		boolean restrictToInternal = "yes".equalsIgnoreCase(((String) args
        				.get("restrictToInternal")));
        		Map<String, JSONObject> commentProperties = null;
        		// An internal comment carries the "sd.public.comment" property set to
        		// {internal:true}; otherwise no properties are passed.
        		if (restrictToInternal) {
        			commentProperties = new HashMap<String, JSONObject>();
        			commentProperties.put("sd.public.comment", new JSONObject(
        					"{internal:true}"));
        		}
        		commentManager.create(linkedIssue, runAsUser,
        				commentString, restrictToGroup, restrictToRoleID,
        				new Date(), commentProperties, sendNotification);
        	} catch (Exception e) {
        		// When the preferences say to throw, the first failing link aborts the whole
        		// function; otherwise a warning is logged and the loop continues.
        		if(this.preferencesService.isThrowExceptions()){
        			throw new IllegalArgumentException("Error in CommentLinkedIssuesFunction while attempting to add comment to issue "+linkedIssue.getKey() +". Skipping. Error: "+e,e);
        		}else{
        			log.warn("Error in CommentLinkedIssuesFunction while attempting to add comment to issue "+linkedIssue.getKey() +". Skipping. Error: "+e,e);
        		}
        	}
        }
    }

}
