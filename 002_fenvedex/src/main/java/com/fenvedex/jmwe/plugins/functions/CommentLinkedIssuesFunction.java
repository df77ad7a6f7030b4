/*
 * Adds a comment to each issue that is related to the transitioning issue through the configured
 * link type. LinkUtil.relatedIssuesStream produces the related issues, and each one is handled in
 * turn by processIssue. There, a condition evaluated with linkedIssue and relatedIssue bound
 * decides whether to go on. The comment text is then built as a literal, a Groovy expression or a
 * template, and the comment is created on the linked issue. The author is resolved once and shared
 * by the relation lookup and every comment. Each linked issue's own project type decides whether
 * the service desk internal flag is attached.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.IssueRelationType;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.models.ExecutionLocation;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.GenericUserService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Each call can create many comments, one per qualifying linked issue, and none on the
 * transitioning issue itself.
 */
public class CommentLinkedIssuesFunction extends AbstractPreserveChangesPostFunction {

    private final CommentManager commentManager;

    /**
     * Used only to build the stream of related issues.
     */
    private final IssueLinkManager issueLinkManager;

    private final UserManager userManager;

    private final ScriptManager scriptManager;

    /**
     * Turns the raw link type string into an IssueRelationType.
     */
    private final IssueLinkTypeManager issueLinkTypeManager;

    /**
     * Handed to the related-issue lookup and not used directly here.
     */
    private final SearchService searchService;

    private final GenericUserService genericUserService;

    public CommentLinkedIssuesFunction(WorkflowUtils workflowUtils,
                                       PluginLicenseManager pluginLicenseManager,
                                       IssueUpdater issueUpdater,
                                       IssueManager issueManager,
                                       BuildUtilsInfo buildUtilsInfo,
                                       IssueIndexManager issueIndexManager,
                                       CommentManager commentManager,
                                       IssueLinkManager issueLinkManager,
                                       UserManager userManager,
                                       PreferencesService preferencesService,
                                       ScriptManager scriptManager, IssueLinkTypeManager issueLinkTypeManager, SearchService searchService, LogManagerFactory logManagerFactory,
                                       GenericUserService genericUserService,
                                       ExecutionLogsService executionLogsService)

    {
        super(pluginLicenseManager, issueUpdater, issueManager, buildUtilsInfo, issueIndexManager, workflowUtils, executionLogsService, preferencesService, scriptManager, logManagerFactory);
        this.commentManager = commentManager;
        this.issueLinkManager = issueLinkManager;
        this.userManager = userManager;
        this.scriptManager = scriptManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.searchService = searchService;
        this.genericUserService = genericUserService;
    }

    @Override
    public void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, MyIssueChangeHolder issueChangeHolder) {
        // Read once and applied the same way to every comment this run creates.
        final boolean sendNotification = "yes".equalsIgnoreCase(args.get("sendNotification"));
        final MutableIssue issue = getIssue(transientVars);
        final String rawLinkType = Utils.decodeTemplate(args.get("selectedLinkType"));
        // A blank link type fails the whole transition step before any user is resolved or any
        // issue is looked up.
        if (StringUtils.isBlank(rawLinkType)) {
            throw new IllegalArgumentException("CommentLinkedIssuesFunction is not configured with a valid link type ID.");
        }
        // Resolved before iterating, so every comment in one run has the same author. That user is
        // also the one passed to the related-issue lookup.
        ApplicationUser commentAuthor = this.genericUserService.getRunAsUser(transientVars, args, ps, getCallerUser(transientVars, args), getIssue(transientVars));
        final IssueRelationType issueRelationType = new IssueRelationType(rawLinkType,issueLinkTypeManager);
        // Issues are handled in the order the stream yields them. A script or creation error on
        // one issue stops the forEach, leaving later issues without comments.
        com.fenvedex.groovy.LinkUtil.relatedIssuesStream(issueLinkManager,issueManager, issue,issueRelationType ,true,true,transientVars,new WorkflowContext(transientVars, args, ps).toString(),getOriginalIssue(transientVars),scriptManager,  searchService,1000, commentAuthor).forEach(linkedIssue -> {
            // Tags log entries with the linked issue's key, so output from the condition and the
            // comment script can be traced to that issue.
            logManager.pushLocationContext(new ExecutionLocation.Iteration(linkedIssue.getKey()));
            processIssue(transientVars,args,ps,sendNotification,issue,linkedIssue,commentAuthor);
            logManager.popLocationContext();
        });
    }

    /**
     * args and transientVars arrive as raw Maps, which is why every argument read below is cast to
     * String.
     */
    private void processIssue(
            Map transientVars,
            Map args,
            PropertySet ps,
            boolean sendNotification,
            MutableIssue issue,
            Issue linkedIssue,
            ApplicationUser commentAuthor
    ) {
        // Evaluated once per linked issue, with linkedIssue and relatedIssue bound to the same
        // issue. A false result skips only this issue, and the loop continues with the next.
        if(!this.checkConditionalExecution(transientVars, args, ps, x -> x.addIssueVariable("linkedIssue",linkedIssue).addIssueVariable("relatedIssue",linkedIssue).evalAsBoolean())) return;
        // Decoded again for every linked issue, so a template or expression can produce different
        // text for each one.
        String value = Utils.decodeTemplate((String) args.get("value"));
        boolean useGroovy =  "expression".equals(args.get("valueType"));
        boolean useTemplate =  "template".equals(args.get("valueType"));
        String commentString;

        if ( useGroovy || useTemplate) {
            logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Comment"));
            final GroovyExpression eval=new GroovyExpression(value,new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
            // issue is the transitioning issue and linkedIssue is the comment target. Scripts can
            // refer to the target by either alias.
            eval.addIssueVariable("issue",issue);
            eval.addIssueVariable("originalIssue",getOriginalIssue(transientVars));
            eval.addIssueVariable("linkedIssue",linkedIssue);
            eval.addIssueVariable("relatedIssue",linkedIssue);
            eval.addVariable("transientVars", transientVars);
            if(useGroovy){
                // A null script result stays null and skips this issue's comment, while non-null
                // results use their toString.
                commentString=Objects.toString(eval.eval(), null);
            }else{
                commentString=eval.evalTemplate();
            }
            logManager.popLocationContext();
        } else {
            commentString = value;
        }

        // Both this return and the blank check below skip only the current linked issue.
        if (commentString == null) {
            return;
        }

        // Don't create comment if comment is just whitespace
        commentString = commentString.trim();
        if (StringUtils.isBlank(commentString)) {
            return;
        }

        // Restriction arguments are re-read for each issue. They come from the same args map, so
        // every comment gets the same visibility.
        String restrictToGroup = (String) args.get("restrictToGroup");
        if (StringUtils.isBlank(restrictToGroup)) {
            restrictToGroup = null;
        }

        String restrictToRoleIDStr = (String) args.get("restrictToProjectRole");
        Long restrictToRoleID = null;
        if (StringUtils.isNotBlank(restrictToRoleIDStr)) {
            // A non-numeric role argument throws on the first linked issue that gets this far,
            // ending the run.
            restrictToRoleID = Long.parseLong(restrictToRoleIDStr);
        }
        boolean restrictToInternal = "yes".equalsIgnoreCase((String) args.get("restrictToInternal"));

        // Mark Service Desk comments as internal or public.
        Map<String, JSONObject> commentProperties = null;
        // The service desk check uses the linked issue's project, not the transitioning issue's,
        // so in one run some comments may carry the property and others may not.
        if (linkedIssue.getProjectObject() != null
                && linkedIssue.getProjectObject().getProjectTypeKey() != null
                && linkedIssue.getProjectObject().getProjectTypeKey().getKey().equals("service_desk")) {
            commentProperties = new HashMap<>();
            // processIssue declares no checked exceptions, so a JSONException from parsing is
            // rethrown as a RuntimeException.
            try {
                commentProperties.put(
                        "sd.public.comment",
                        new JSONObject(restrictToInternal ? "{internal:true}" : "{internal:false}")
                );
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        // The comment goes on the linked issue, and the transitioning issue is left unchanged.
        commentManager.create(linkedIssue, commentAuthor, commentString, restrictToGroup, restrictToRoleID, new Date(), commentProperties, sendNotification);
    }

}
