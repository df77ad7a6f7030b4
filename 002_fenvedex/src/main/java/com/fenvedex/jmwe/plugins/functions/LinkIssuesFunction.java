/*
 * Links the transition's issue to issues found by a JQL query whose text is first evaluated as a
 * Groovy template against the issue. The configured link type gives both the direction and the
 * link type id. The search runs as the caller or an optionally named user and returns at most
 * maxIssues issues. Each result other than the issue itself is linked after passing an optional
 * Groovy filter that sees it as linkedIssue, and a failed link creation stops the loop with a
 * WorkflowException.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.workflow.WorkflowException;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.groovy.SearchHelper;
import com.fenvedex.groovy.rest.GroovySupportRestApi;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LinkIssuesFunction extends AbstractPreserveChangesPostFunction
{
	private final IssueLinkManager issueLinkManager;
	private final SearchHelper searchHelper;
	private final UserManager userManager;
	private final ScriptManager scriptManager;
	
	public LinkIssuesFunction(WorkflowUtils workflowUtils, ThirdPartyPluginLicenseStorageManager licenseManager, IssueUpdater issueUpdater, IssueManager issueManager, BuildUtilsInfo buildUtilsInfo, IssueIndexManager indexManager, IssueLinkManager issueLinkManager, PreferencesService preferencesService, SearchHelper searchHelper, UserManager userManager, ScriptManager scriptManager)
	{
		super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils, preferencesService, scriptManager);
		this.issueLinkManager = issueLinkManager;
		this.searchHelper = searchHelper;
		this.userManager = userManager;
		this.scriptManager = scriptManager;
	}

	@Override
	public void executeFunction(Map transientVars, Map args, PropertySet ps, MyIssueChangeHolder holder)
	{
		final MutableIssue issue = getIssue(transientVars);
		
        String rawLinkType = (String) args.get("selectedLinkType");
        String jql = Utils.decodeTemplate((String) args.get("jql"));
        // Parsed before the link type is checked, so a missing or non-numeric maxIssues throws
        // NumberFormatException first.
        Integer maxIssues = Integer.parseInt((String) args.get("maxIssues"));
        
        // The setting must be exactly "direction:id", e.g. "inward:10000"; "10000" alone or
        // "inward:10000:x" is rejected.
        if ((StringUtils.isBlank(rawLinkType)) || (rawLinkType.split(":").length != 2))
        {
            throw new IllegalArgumentException("LinkIssuesFunction is not configured with a valid link type ID.");
        }

        // Any prefix other than "inward", in any case, is treated as outward, e.g. "outward:10000"
        // gives isInwardLink false and linkTypeId 10000.
        boolean isInwardLink = rawLinkType.split(":")[0].equalsIgnoreCase("inward");
        Long linkTypeId;

        try
        {
            linkTypeId = new Long(Long.parseLong(rawLinkType.split(":")[1]));
        }
        catch (NumberFormatException e)
        {
        	StringBuffer sb = new StringBuffer();
            throw new IllegalArgumentException(sb.append("LinkIssuesFunction not configured with a valid link type ID: ").append(rawLinkType)
                .append(" can not be parsed.").toString());
        }

        //this is who the linking should be run as
        ApplicationUser runAsUser = getCallerUser(transientVars, args);
        
        // A named user replaces the caller for both the search and link creation; this lookup
        // returns a user object even for a name that is not known.
        if (StringUtils.isNotBlank((CharSequence) args.get("runAsUser"))) {
        	runAsUser = userManager.getUserByNameEvenWhenUnknown((String) args.get("runAsUser"));
        }
        
        GroovyExpression expression = new GroovyExpression(jql, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
		expression.addVariable("transientVars", transientVars);
		expression.addIssueVariable("issue", issue);
		expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
        String realJql = expression.evalTemplate();
        
        SearchResults searchResults = searchHelper.search(runAsUser, realJql, maxIssues);
        
        for (Issue candidateIssue : SearchHelper.getIssues(searchResults))
        {
        	// Keys are compared so the issue is not linked to itself when the query matches it.
        	if (candidateIssue.getKey().equals(issue.getKey())) {
                log.warn("Cannot link issue "+issue.getKey()+" to itself. Skipping.");
                continue;
            }
        	
        	// A fresh filter is built for each candidate and takes the JQL expression's variables
        	// through copyVariables, so the filter script gets those bindings plus linkedIssue.
        	GroovyExpression groovyExpression = !"yes".equals(args.get(WorkflowLinkIssuesFunction.USE_GROOVY_FILTER)) ? null : new GroovyExpression(Utils.decodeTemplate((String) args.get(WorkflowLinkIssuesFunction.FILTER_EXPRESSION)),
        			new WorkflowContext(transientVars, args, ps).toString(), scriptManager).copyVariables(expression);
			if ((groovyExpression == null) || (((Boolean)groovyExpression.addVariable("linkedIssue", candidateIssue).eval()).booleanValue() == true)) {
	            try {
	                // For an inward link the candidate is the source and the current issue the
	                // destination; outward reverses them. Sequence 0 is passed for every link.
	                if (isInwardLink) {
	                    issueLinkManager.createIssueLink(candidateIssue.getId(), issue.getId(), linkTypeId, 0L, runAsUser);
	                } else {
	                    issueLinkManager.createIssueLink(issue.getId(), candidateIssue.getId(), linkTypeId, 0L, runAsUser);
	                }
	            } catch (CreateException e) {
	                throw new WorkflowException("Could not create issue link between " + issue.getKey() + " and " + candidateIssue.getKey(), e);
	            }
			}
        }
	}
}
