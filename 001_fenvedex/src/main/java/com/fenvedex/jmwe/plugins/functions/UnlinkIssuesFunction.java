/*
 * Removes the links of the transitioning issue that a configured Groovy expression selects, as a
 * workflow post-function. executeFunction first walks the outward links and then the inward links,
 * skipping system links. For each link it evaluates the expression with these variables bound: the
 * issue, the original issue, the issue at the other end, and the link type's name for that
 * direction. It removes the link as the chosen user when the result counts as a match.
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
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Unlink linked issues.
 */
public class UnlinkIssuesFunction extends AbstractPreserveChangesPostFunction {
    private final IssueLinkManager issueLinkManager;
    private final UserManager userManager;
    /**
     * Kept here as well as handed to the superclass, so each per-link GroovyExpression can be
     * built with it.
     */
    private final ScriptManager scriptManager;

    public UnlinkIssuesFunction(WorkflowUtils workflowUtils,
                                ThirdPartyPluginLicenseStorageManager licenseManager,
                                IssueUpdater issueUpdater, IssueManager issueManager,
                                BuildUtilsInfo buildUtilsInfo, IssueIndexManager indexManager,
                                PreferencesService preferencesService,
                                IssueLinkManager issueLinkManager,
                                UserManager userManager, ScriptManager scriptManager
    ) {
        super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils, preferencesService, scriptManager);
        this.issueLinkManager = issueLinkManager;
        this.userManager = userManager;
        this.scriptManager = scriptManager;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void executeFunction(Map transientVars, Map args, PropertySet ps, MyIssueChangeHolder holder) throws WorkflowException {

        // The same decoded script text is used for every link; only the bound variables change
        // between evaluations.
        final String groovyExpression = Utils.decodeTemplate((String)args.get("groovyExpression"));

        final MutableIssue issue = this.getIssue(transientVars);

        // Links are removed as the caller by default; a non-blank runAsUser argument replaces the
        // caller with the user of that name, looked up even when the name is not a known user.
        ApplicationUser runAsUser = getCallerUser(transientVars, args);
        if (StringUtils.isNotBlank((String)args.get("runAsUser"))) {
            runAsUser = userManager.getUserByNameEvenWhenUnknown((String)args.get("runAsUser"));
        }

        for (IssueLink issueLink : issueLinkManager.getOutwardLinks(issue.getId())) {
            // System links are never offered to the expression, so this function never removes
            // them.
            if (issueLink.isSystemLink()) {
                continue;
            }

            // A fresh expression is built per link so the variables bound for one link do not
            // carry over to the next.
            GroovyExpression expression = new GroovyExpression(
                    groovyExpression,
                    new WorkflowContext(transientVars, args, ps).toString(),
                    scriptManager);
            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue", issue);
            expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
            // For an outward link the other end is the destination issue, and linkTypeName is the
            // link type's outward name.
            expression.addIssueVariable("linkedIssue", issueLink.getDestinationObject());
            expression.addVariable("linkTypeName", issueLink.getIssueLinkType().getOutward());
            Object res = expression.eval();
            // A null result or Boolean false keeps the link and Boolean true removes it; any
            // non-Boolean result also removes it, so a script returning the string "no" or the
            // number 0 still unlinks.
            if (res != null && (!(res instanceof Boolean) || (Boolean)res)) {
                issueLinkManager.removeIssueLink(issueLink, runAsUser);
            }
        }

        for (IssueLink issueLink : issueLinkManager.getInwardLinks(issue.getId())) {
            if (issueLink.isSystemLink()) {
                continue;
            }

            GroovyExpression expression = new GroovyExpression(
                    groovyExpression,
                    new WorkflowContext(transientVars, args, ps).toString(),
                    scriptManager);
            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue", issue);
            expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
            // Mirrors the outward loop with the ends swapped: the other issue is the link's source
            // and linkTypeName is the inward name.
            expression.addIssueVariable("linkedIssue", issueLink.getSourceObject());
            expression.addVariable("linkTypeName", issueLink.getIssueLinkType().getInward());
            Object res = expression.eval();
            if (res != null && (!(res instanceof Boolean) || (Boolean)res)) {
                issueLinkManager.removeIssueLink(issueLink, runAsUser);
            }
        }
    }
}
