/*
 * Adds one comment to the issue in the workflow transition, unless the configured condition fails
 * or the resulting text is empty. The text comes from the "value" argument and is used as is, run
 * as a Groovy expression, or rendered as a template, with issue, originalIssue and transientVars
 * bound for the script. The author is resolved through GenericUserService from the caller.
 * Visibility can be limited by group and project role. On service desk projects a comment property
 * also marks the comment as internal or public.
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
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.models.ExecutionLocation;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.GenericUserService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Allows you to add a comment to an issue.
 */
public class CommentIssueFunction extends AbstractPreserveChangesPostFunction {

    /**
     * Creates the final comment. Nothing else in this class reads or writes comments.
     */
    private final CommentManager commentManager;

    private final UserManager userManager;

    /**
     * Also passed to the superclass. This copy builds the GroovyExpression for expression and
     * template values.
     */
    private final ScriptManager scriptManager;

    private final GenericUserService genericUserService;

    public CommentIssueFunction(WorkflowUtils workflowUtils,
                                PluginLicenseManager pluginLicenseManager,
                                IssueUpdater issueUpdater,
                                IssueManager issueManager,
                                BuildUtilsInfo buildUtilsInfo,
                                IssueIndexManager issueIndexManager,
                                CommentManager commentManager,
                                UserManager userManager,
                                PreferencesService preferencesService,
                                ScriptManager scriptManager,
                                LogManagerFactory logManagerFactory,
                                GenericUserService genericUserService,
                                ExecutionLogsService executionLogsService)

    {
        super(pluginLicenseManager, issueUpdater, issueManager, buildUtilsInfo, issueIndexManager, workflowUtils, executionLogsService, preferencesService, scriptManager, logManagerFactory);
        this.commentManager = commentManager;
        this.userManager = userManager;
        this.scriptManager = scriptManager;
        this.genericUserService = genericUserService;
    }

    @Override
    public void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, MyIssueChangeHolder issueChangeHolder)
            throws WorkflowException, JSONException {
        // Missing or any value other than "yes" (any case) means no notification.
        // equalsIgnoreCase(null) is false, so an absent argument cannot throw here.
        final boolean sendNotification = "yes".equalsIgnoreCase(args.get("sendNotification"));
        final MutableIssue issue = getIssue(transientVars);

        // Runs before the value is decoded or evaluated, so a false condition costs no script
        // evaluation and leaves the issue untouched.
        if(!this.checkConditionalExecution(transientVars, args, ps)) return;
        String value = Utils.decodeTemplate(args.get("value"));
        // valueType is compared case-sensitively. "expression" and "template" pick a mode, and
        // anything else, including a missing argument, makes the decoded value the literal comment
        // text.
        boolean useGroovy =  "expression".equals(args.get("valueType"));
        boolean useTemplate =  "template".equals(args.get("valueType"));
        String commentString;

        if ( useGroovy || useTemplate) {
            // Log entries written while the script runs are tagged with a "Comment" script
            // location until the matching pop below.
            logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Comment"));
            final GroovyExpression eval=new GroovyExpression(value,new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
            
            eval.addVariable("transientVars", transientVars);
            eval.addIssueVariable("issue", issue);
            eval.addIssueVariable("originalIssue",getOriginalIssue(transientVars));
            if(useGroovy){
                // Passing null as the default keeps a null script result null, so the check below
                // skips the comment instead of posting the text "null". A result of 42 becomes
                // "42".
                commentString=Objects.toString(eval.eval(), null);
            }else{
                commentString=eval.evalTemplate();
            }   
            logManager.popLocationContext();
        } else {
            commentString = value;
        }

        // A null literal value or a null script result means no comment is created.
        if (commentString == null) {
            return;
        }

        // Don't create comment if comment is just whitespace
        commentString = commentString.trim();
        if (StringUtils.isBlank(commentString)) {
            return;
        }

        // The author is worked out from the transition's arguments and property set, the caller
        // user and the issue. The same user is passed to CommentManager as the comment's author.
        ApplicationUser commentAuthor = this.genericUserService.getRunAsUser(
                transientVars, args, ps, getCallerUser(transientVars, args), getIssue(transientVars)
        );

        String restrictToGroup = args.get("restrictToGroup");
        // Blank group names such as "" or "  " become null, which tells CommentManager there is no
        // group restriction.
        if (StringUtils.isBlank(restrictToGroup)) {
            restrictToGroup = null;
        }

        String restrictToRoleIDStr = args.get("restrictToProjectRole");
        Long restrictToRoleID = null;
        // The role argument must be numeric when present. "10002" becomes 10002L, while "dev"
        // throws NumberFormatException and ends the function with no comment created.
        if (StringUtils.isNotBlank(restrictToRoleIDStr)) {
            restrictToRoleID = Long.parseLong(restrictToRoleIDStr);
        }
        boolean restrictToInternal = "yes".equalsIgnoreCase(args.get("restrictToInternal"));

        // Mark Service Desk comments as internal or public.
        Map<String, JSONObject> commentProperties = null;
        // The null checks let issues with no project or no project type key fall through with
        // commentProperties left null. Only the "service_desk" type key gets the property map.
        if (issue.getProjectObject() != null
                && issue.getProjectObject().getProjectTypeKey() != null
                && issue.getProjectObject().getProjectTypeKey().getKey().equals("service_desk")) {
            commentProperties = new HashMap<>();
            // The internal flag follows restrictToInternal: "yes" gives {internal:true}, and
            // anything else gives {internal:false}. A JSONException from parsing propagates
            // through this method's throws clause.
            commentProperties.put(
                    "sd.public.comment",
                    new JSONObject(restrictToInternal ? "{internal:true}" : "{internal:false}")
            );
        }

        // Group and role restrictions are passed together, and either one may be null. The
        // creation time is the moment the function runs.
        commentManager.create(issue, commentAuthor, commentString, restrictToGroup, restrictToRoleID, new Date(), commentProperties, sendNotification);
    }

}
