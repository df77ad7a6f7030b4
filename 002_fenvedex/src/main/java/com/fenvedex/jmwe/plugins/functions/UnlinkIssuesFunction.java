/*
 * Removes links of the current issue that a Groovy filter selects. Outward links are walked first,
 * then inward links, and system links are skipped. The filter runs once per link, with the other
 * end of the link bound as both linkedIssue and relatedIssue and the direction's link name bound
 * as linkTypeName. When the filter returns true, the link is removed as the run-as user. Outward
 * links expose the destination issue and the outward name; inward links expose the source issue
 * and the inward name.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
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

import java.util.Map;

public class UnlinkIssuesFunction extends AbstractPreserveChangesPostFunction {
    private final IssueLinkManager issueLinkManager;
    private final UserManager userManager;
    private final ScriptManager scriptManager;
    private final GenericUserService genericUserService;

    public UnlinkIssuesFunction(WorkflowUtils workflowUtils, final PluginLicenseManager pluginLicenseManager, final IssueUpdater issueUpdater
            , final IssueManager issueManager, final BuildUtilsInfo buildUtilsInfo
            , final IssueIndexManager indexManager, final PreferencesService preferencesService, final IssueLinkManager issueLinkManager
            , final UserManager userManager, final ScriptManager scriptManager, final LogManagerFactory logManagerFactory
            , final GenericUserService genericUserService, ExecutionLogsService executionLogsService) {
        super(pluginLicenseManager, issueUpdater, issueManager, buildUtilsInfo
                , indexManager, workflowUtils, executionLogsService, preferencesService, scriptManager, logManagerFactory);

        this.issueLinkManager = issueLinkManager;
        this.userManager = userManager;
        this.scriptManager = scriptManager;
        this.genericUserService = genericUserService;
    }

    @Override
    public void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, MyIssueChangeHolder holder) throws WorkflowException
    {
        // The decoded filter text is compiled into a new GroovyExpression for each link, so
        // variables never carry over from one link to the next.
        String groovyExpression = Utils.decodeTemplate(args.get("groovyExpression"));

        MutableIssue issue = getIssue(transientVars);

        // Resolved once, before either loop, and used for every removal.
        ApplicationUser runAsUser = genericUserService.getRunAsUser(transientVars, args, ps, getCallerUser(transientVars, args), getIssue(transientVars));

        // Links where the current issue is the source; the destination is the issue offered to the
        // filter.
        for (IssueLink issueLink : issueLinkManager.getOutwardLinks(issue.getId())) {
            // System links are never shown to the filter and never removed.
            if (issueLink.isSystemLink())
                continue;

            logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Issue filter"));
            GroovyExpression expression = new GroovyExpression(groovyExpression,
                    new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue", issue);
            expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
            expression.addIssueVariable("linkedIssue", issueLink.getDestinationObject());
            expression.addIssueVariable("relatedIssue", issueLink.getDestinationObject());
            expression.addVariable("linkTypeName", issueLink.getIssueLinkType().getOutward());
            // The location context is popped in both branches before any removal, so it only
            // covers the filter evaluation.
            if(expression.evalAsBoolean()) {
                logManager.popLocationContext();
                issueLinkManager.removeIssueLink(issueLink, runAsUser);
            }
            else
                logManager.popLocationContext();
        }

        // Links where the current issue is the destination; here the source issue and the inward
        // name are offered to the filter instead.
        for (IssueLink issueLink : issueLinkManager.getInwardLinks(issue.getId())) {
            if (issueLink.isSystemLink())
                continue;

            logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Issue filter"));
            GroovyExpression expression = new GroovyExpression(groovyExpression,
                    new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue", issue);
            expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
            expression.addIssueVariable("linkedIssue", issueLink.getSourceObject());
            expression.addIssueVariable("relatedIssue", issueLink.getSourceObject());
            expression.addVariable("linkTypeName", issueLink.getIssueLinkType().getInward());
            if(expression.evalAsBoolean()) {
                logManager.popLocationContext();
                issueLinkManager.removeIssueLink(issueLink, runAsUser);
            }
            else
                logManager.popLocationContext();
        }
    }
}
