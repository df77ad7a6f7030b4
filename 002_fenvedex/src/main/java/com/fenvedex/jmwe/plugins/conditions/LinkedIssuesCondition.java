/*
 * Decides whether a transition may proceed by looking at the issues related to the current issue.
 * The configured link type, which may be a Groovy script, is wrapped in an IssueRelationType, and
 * LinkUtil.relatedIssuesStream collects the related issues. When the relation is scripted, the
 * Groovy location context is pushed only around that call. The issue count is then checked against
 * optional inclusive bounds. An optional Groovy expression is evaluated once per related issue,
 * and the results are combined according to conditionMode and the check-all flag.
 */
package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.IssueRelationType;
import com.fenvedex.groovy.LinkUtil;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.models.ExecutionLocation;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class LinkedIssuesCondition extends LicensedCondition {
	private final I18nResolver i18nResolver;

	private final IssueLinkManager issueLinkManager;
	private final IssueLinkTypeManager issueLinkTypeManager;
	private final IssueManager issueManager;
	private final ScriptManager scriptManager;
	private final SearchService searchService;

	public LinkedIssuesCondition(PluginLicenseManager licenseManager,
	                             I18nResolver i18nResolver,
	                             IssueLinkManager issueLinkManager,
	                             IssueLinkTypeManager issueLinkTypeManager,
	                             IssueManager issueManager,
	                             ScriptManager scriptManager,
	                             SearchService searchService,
	                             LogManagerFactory logManagerFactory,
	                             ExecutionLogsService executionLogsService) {
		super(licenseManager, logManagerFactory, executionLogsService);
		this.i18nResolver = i18nResolver;
		this.issueLinkManager = issueLinkManager;
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.issueManager = issueManager;
		this.scriptManager = scriptManager;
		this.searchService = searchService;
	}

	@Override
	protected boolean doPassesCondition(final Map transientVars, final Map args, final PropertySet ps) throws WorkflowException {

		final MutableIssue issue = (MutableIssue) transientVars.get("issue");

		final String rawLinkType = Utils.decodeTemplate((String) args.get("selectedLinkType"));
		// Only the exact string "yes" turns on check-all. A null or any other value means it is
		// enough for one related issue to satisfy the expression.
		final boolean checkAllLinkedIssues = "yes".equals(args.get("checkAllLinkedIssues"));
		final String minLinkedIssuesStr = (String) args.get("minLinkedIssues");
		final String maxLinkedIssuesStr = (String) args.get("maxLinkedIssues");
		final String conditionMode = (String) args.get("conditionMode");

		// isGroovy tells whether the link type is a script, and the log context push and pop
		// around the fetch depend on it.
		IssueRelationType issueRelationType = new IssueRelationType(rawLinkType, issueLinkTypeManager);

		if (issueRelationType.isGroovy())
			logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Issue relation script"));

		// The stream is collected into a list because its size is compared against the bounds
		// before it is iterated once per issue for the expression.
		List<Issue> linkedIssues = LinkUtil.relatedIssuesStream(
			issueLinkManager,
			issueManager,
			issue,
			issueRelationType,
			false,
			true,
			transientVars,
			new WorkflowContext(transientVars, args, ps).toString(),
			issue,
			scriptManager,
			searchService,
			1000,
			getCallerUser(transientVars, args)
		).collect(Collectors.toList());

		// The pop comes right after collection, so only log entries made while gathering related
		// issues carry the relation-script location.
		if (issueRelationType.isGroovy())
			logManager.popLocationContext();

		// With no related issues, checkLinks and forbidLinks pass and any other mode value fails.
		// The bounds and the expression are never consulted in this case, so a configured minimum
		// has no effect here.
		if (linkedIssues.size() == 0) {
			return conditionMode.equals("checkLinks") || conditionMode.equals("forbidLinks");
		}

		// Checking for correct amount of linked issues
		if (!conditionMode.equals("forbidLinks")) {
			// Both bounds are inclusive and apply to every mode except forbidLinks. With min 2 and
			// max 3, two or three related issues continue, while one or four fail. A non-numeric
			// value makes Integer.parseInt throw NumberFormatException.
			if (!StringUtils.isBlank(minLinkedIssuesStr)) {
				int minLinkedIssues = Integer.parseInt(minLinkedIssuesStr);
				if (linkedIssues.size() < minLinkedIssues) {
					return false;
				}
			}

			if (!StringUtils.isBlank(maxLinkedIssuesStr)) {
				int maxLinkedIssues = Integer.parseInt(maxLinkedIssuesStr);
				if (linkedIssues.size() > maxLinkedIssues) {
					return false;
				}
			}
		}

		// The expression sees issue and originalIssue, both bound to the current issue. Each
		// related issue is bound under both linkedIssue and relatedIssue before each evaluation.
		String groovyCondition = Utils.decodeTemplate((String) args.get("groovyExpression"));
		if (!StringUtils.isBlank(groovyCondition)) {
			groovyCondition = Utils.decodeTemplate(groovyCondition);
			GroovyExpression expression = new GroovyExpression(groovyCondition, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
			expression.addVariable("transientVars", transientVars);
			expression.addIssueVariable("issue", getIssue(transientVars));
			expression.addIssueVariable("originalIssue", getIssue(transientVars));

			// In forbidLinks mode, the first related issue that matches fails the condition.
			// Otherwise check-all fails on the first non-matching issue, and onePasses records
			// whether any issue matched.
			boolean onePasses = false;
			for (Issue linkedIssue : linkedIssues) {
				expression.addIssueVariable("linkedIssue", linkedIssue);
				expression.addIssueVariable("relatedIssue", linkedIssue);
				boolean passes = expression.evalAsBoolean();

				if (conditionMode.equals("forbidLinks")) {
					if (passes) {
						return false;
					}
				} else {
					onePasses = onePasses || passes;
					if (!passes && checkAllLinkedIssues) {
						return false;
					}
				}
			}

			// This is reached only when no early return fired. For example, in checkLinks mode
			// without check-all, three issues evaluating false, false, true set onePasses and the
			// condition passes. If all three are false, it fails here.
			if (!conditionMode.equals("forbidLinks") && !checkAllLinkedIssues && !onePasses) {
				return false;
			}
		} else if (conditionMode.equals("forbidLinks")) {
			return false;
		}

		return true;
	}
}
