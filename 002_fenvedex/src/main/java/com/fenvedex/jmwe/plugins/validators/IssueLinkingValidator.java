/*
 * Checks the links an issue has, or is gaining on this transition, against a configured link type,
 * a min/max count and an optional Groovy condition. doValidate reads its settings from args, maps
 * legacy settings to a validatorMode and gathers the related issues through LinkUtil. It then runs
 * a fixed sequence of early exits: passes for empty results, checks on the link being created,
 * count bounds, and finally the per-issue Groovy test. Every failure reports errorMessage against
 * the issuelinks field and returns, so at most one message is set per call. The modes differ in
 * whether existing links are counted, and in whether a Groovy match means success or, for
 * forbidLinks, failure.
 */
package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.IssueRelationType;
import com.fenvedex.groovy.LinkUtil;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.fenvedex.jsd.adapter.JSDAdapterService;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({ "WeakerAccess", "unused" })
public class IssueLinkingValidator extends GenericValidator {
    private final I18nResolver i18nResolver;
    private final IssueLinkManager issueLinkManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final IssueManager issueManager;
    private final SearchService searchService;
    private final FieldManager fieldManager;

    public IssueLinkingValidator(WorkflowUtils workflowUtils,
                                 FieldCollectionsUtils fieldCollectionsUtils,
                                 PluginLicenseManager licenseManager,
                                 I18nResolver i18nResolver,
                                 IssueLinkManager issueLinkManager,
                                 IssueLinkTypeManager issueLinkTypeManager,
                                 IssueManager issueManager,
                                 ScriptManager scriptManager, SearchService searchService, JSDAdapterService jsdAdapterService, FieldManager fieldManager, LogManagerFactory logManagerFactory, ExecutionLogsService executionLogsService) {
        super(workflowUtils, fieldCollectionsUtils, licenseManager,scriptManager,jsdAdapterService,logManagerFactory,executionLogsService);
        this.i18nResolver = i18nResolver;
        this.issueLinkManager = issueLinkManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.issueManager = issueManager;
        this.searchService=searchService;
        this.fieldManager=fieldManager;
    }

    @SuppressWarnings("unchecked")
    protected void doValidate(Map transientVars, Map args, PropertySet ps) {
        // The issue is read from transientVars rather than through getIssue, and must be a
        // MutableIssue or the cast fails.
        MutableIssue issue = (MutableIssue)transientVars.get("issue");
        String rawLinkType=Utils.decodeTemplate((String) args.get("selectedLinkType"));
        String errorMessage=(String) args.get("errorMessage");
        // Only the exact string "yes" turns on checking all linked issues. Any other value, or
        // none, means one passing issue is enough.
        boolean checkAllLinkedIssues="yes".equals(args.get("checkAllLinkedIssues"));
        String minLinkedIssuesStr = (String) args.get("minLinkedIssues");
        String maxLinkedIssuesStr = (String) args.get("maxLinkedIssues");
        String validatorMode = (String) args.get("validatorMode");
        Field issueLinksField=fieldManager.getField("issuelinks");
        // Settings saved without validatorMode are mapped here. minLinkedIssues "0" becomes
        // validateNewLinks, otherwise includeExistingLinks "yes" becomes requireLinks, and
        // anything else becomes requireNewLinks. After this block validatorMode is never null.
        if (StringUtils.isBlank(validatorMode)) {
            //map legacy mode to new modes
            String includeExistingLinks = (String) args.get("includeExistingLinks");
            if ("0".equals(minLinkedIssuesStr)) {
                validatorMode = "validateNewLinks";
            } else if ("yes".equals(includeExistingLinks)) {
                validatorMode = "requireLinks";
            } else {
                validatorMode = "requireNewLinks";
            }
        }
        // An issue with a key but no id is skipped without any check.
        if (issue.getId()==null && issue.getKey()!=null) {
            return;
        }

        // Only requireLinks, checkLinks and forbidLinks pass true here. validateNewLinks,
        // checkNewLinks and requireNewLinks pass false, so the search is asked to leave existing
        // links out.
        boolean includeExistingLinks = validatorMode.equals("requireLinks") || validatorMode.equals("checkLinks") || validatorMode.equals("forbidLinks");

        IssueRelationType issueRelationType = new IssueRelationType(rawLinkType, issueLinkTypeManager);
        // The collected list drives every later check. The current user from the authentication
        // context is passed to the search along with the workflow context.
        List<Issue> linkedIssues = LinkUtil.relatedIssuesStream(issueLinkManager, issueManager, issue,
                                                                issueRelationType, true, includeExistingLinks,
                                                                transientVars,new WorkflowContext(transientVars,args,ps).toString(),
                                                                issue,scriptManager,searchService,1000,ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser())
                                                         .collect(Collectors.toList());

        // With any link type, a new-links mode that finds nothing passes before the count bounds
        // are applied. For instance, validateNewLinks with minLinkedIssues 1 still passes here
        // when no link is added.
        if ( (validatorMode.equals("validateNewLinks") || validatorMode.equals("checkNewLinks")) && issueRelationType.isAnyLink() && linkedIssues.size()==0){
            // validation passed
            return;
        }

        // checkLinks and forbidLinks both pass outright when no related issue is found. So
        // forbidLinks without a Groovy condition fails only when at least one issue exists.
        if ( (validatorMode.equals("checkLinks") || validatorMode.equals("forbidLinks")) && linkedIssues.size()==0){
            // validation passed
            return;
        }

        // For a specific link type, validateNewLinks looks at the link being created. If none is
        // being created, the check passes. A link of another type or direction fails. A matching
        // link falls through to the count and Groovy checks.
        if (validatorMode.equals("validateNewLinks") && !issueRelationType.isAnyLink()) {
            IssueLinkType issueLinkTypeBeingCreated = LinkUtil.getIssueLinkTypeBeingCreated(issue);
            if (issueLinkTypeBeingCreated==null) {
                // Not being created, so no validation needed
                return;
            } else if (!issueRelationType.matchesDirection(issueLinkTypeBeingCreated, LinkUtil.getIssueLinkDirectionBeingCreated(issue))) {
                // the link being created is not of the required type
                setExceptionMessage(issueLinksField, errorMessage, errorMessage, transientVars, false);
                return;
            }
        }


        // checkNewLinks differs from validateNewLinks only in treating a non-matching new link as
        // a pass instead of a failure.
        if (validatorMode.equals("checkNewLinks") && !issueRelationType.isAnyLink()) {
            IssueLinkType issueLinkTypeBeingCreated = LinkUtil.getIssueLinkTypeBeingCreated(issue);
            if (issueLinkTypeBeingCreated==null) {
                // Not being created, so no validation needed
                return;
            } else if (!issueRelationType.matchesDirection(issueLinkTypeBeingCreated, LinkUtil.getIssueLinkDirectionBeingCreated(issue))) {
                //Not the type we're looking for, so no validation needed
                return;
            }
        }

        // forbidLinks ignores the bounds, since each found link is judged only by the Groovy
        // condition below.
        if(!validatorMode.equals("forbidLinks")) {
            if (!StringUtils.isBlank(minLinkedIssuesStr)) {
                // The bounds must be integer text, because parseInt throws NumberFormatException
                // otherwise. Example: minLinkedIssues 2 with one related issue fails here, and
                // maxLinkedIssues 3 with four related issues fails at the next check.
                int minLinkedIssues = Integer.parseInt(minLinkedIssuesStr);
                if (linkedIssues.size() < minLinkedIssues) {
                    setExceptionMessage(issueLinksField, errorMessage, errorMessage, transientVars, false);
                    return;
                }
            }

            if (!StringUtils.isBlank(maxLinkedIssuesStr)) {
                int maxLinkedIssues = Integer.parseInt(maxLinkedIssuesStr);
                if (linkedIssues.size() > maxLinkedIssues) {
                    setExceptionMessage(issueLinksField, errorMessage, errorMessage, transientVars, false);
                    return;
                }
            }
        }
        // The Groovy condition is optional. When present, it is evaluated once per related issue,
        // with linkedIssue and relatedIssue both bound to that issue, and the same expression
        // object is reused from one issue to the next.
        String groovyCondition=Utils.decodeTemplate((String) args.get("groovyExpression"));
        if (!StringUtils.isBlank(groovyCondition)) {
            groovyCondition = Utils.decodeTemplate(groovyCondition);
            GroovyExpression expression = new GroovyExpression(groovyCondition, new WorkflowContext(transientVars,args,ps).toString(), scriptManager);
            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue",this.getIssue());
            expression.addIssueVariable( "originalIssue",getOriginalIssue());
            // onePasses records whether any issue satisfied the condition, for the at-least-one
            // rule checked after the loop.
            boolean onePasses=false;
            for (Issue linkedIssue : linkedIssues) {
                expression.addIssueVariable("linkedIssue",linkedIssue);
                expression.addIssueVariable( "relatedIssue",linkedIssue);
                boolean passes = expression.evalAsBoolean();
                // In forbidLinks a true result marks a forbidden link, so the first passing issue
                // fails the validation.
                if (validatorMode.equals("forbidLinks")) {
                    // a linked issue passes the validation
                    // forbidden link exists
                    if (passes) {
                        setExceptionMessage(issueLinksField, errorMessage, errorMessage, transientVars, false);
                        return;
                    }
                } else {
                    onePasses = onePasses || passes;
                    // With checkAllLinkedIssues, the first failing issue ends the check, so an
                    // empty related list passes in this mode.
                    if (!passes && checkAllLinkedIssues) {
                        // a linked issue does not pass the validation
                        setExceptionMessage(issueLinksField, errorMessage, errorMessage, transientVars, false);
                        return;
                    }
                }
            }
            // Without checkAllLinkedIssues at least one issue must pass, so an empty related list
            // fails here. An example is requireLinks with no minimum and no links at all.
            if (!validatorMode.equals("forbidLinks") && !checkAllLinkedIssues && !onePasses) {
                // no linked issue passes the validation
                setExceptionMessage(issueLinksField, errorMessage, errorMessage, transientVars, false);
                return;
            }
        } else if (validatorMode.equals("forbidLinks")) {
            // it passes if there are no linked issues or there are no linked issues that must not exist
            // setting an error because we do not have groovy code to determine if the linked issue should not exist
            setExceptionMessage(issueLinksField, errorMessage, errorMessage, transientVars, false);
            return;
        }
    }
}
