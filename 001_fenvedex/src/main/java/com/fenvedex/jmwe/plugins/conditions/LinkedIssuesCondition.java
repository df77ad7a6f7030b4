/*
 * Decides whether a workflow transition is allowed based on the issues linked to the current
 * issue. doPassesCondition collects the linked issues into a set, either across every link type
 * when the configured type is "*:*" or for one direction and link type id. It then checks how many
 * there are against optional minimum and maximum bounds. If a Groovy expression is configured, it
 * evaluates that expression once per linked issue, with that issue bound as linkedIssue, and
 * requires either every issue or at least one to pass.
 */
package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.LinkUtil;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class LinkedIssuesCondition extends LicensedCondition {

	private final I18nResolver i18nResolver;
	private final IssueLinkManager issueLinkManager;
	private final IssueLinkTypeManager issueLinkTypeManager;
	private final IssueManager issueManager;
	private final ScriptManager scriptManager;

	public LinkedIssuesCondition(final ThirdPartyPluginLicenseStorageManager licenseManager, final I18nResolver i18nResolver, final IssueLinkManager issueLinkManager,
			final IssueLinkTypeManager issueLinkTypeManager, final IssueManager issueManager, final ScriptManager scriptManager ) {
		super(licenseManager);
		this.i18nResolver = i18nResolver;
		this.issueLinkManager = issueLinkManager;
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.issueManager = issueManager;
		this.scriptManager = scriptManager;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean doPassesCondition(final Map transientVars, final Map args, final PropertySet ps) throws WorkflowException {
		final MutableIssue issue = (MutableIssue) transientVars.get("issue");
		Long linkTypeId = null;
		Set<Issue> linkedIssues;
		final String rawLinkType = (String) args.get("selectedLinkType");
		// Only the exact string "yes" turns on all-must-pass mode; a missing or any other value
		// means at least one linked issue must satisfy the expression.
		final boolean checkAllLinkedIssues = "yes".equals(args.get("checkAllLinkedIssues"));
		final String minLinkedIssuesStr = (String) args.get("minLinkedIssues");
		final String maxLinkedIssuesStr = (String) args.get("maxLinkedIssues");
		final String conditionMode = (String) args.get("conditionMode");

		if ("*:*".equals(rawLinkType)) {
			// get the issues linked through any link type
			linkedIssues = LinkUtil.getAllLinkedIssues(issueLinkManager, issueManager, issue, false, true);
		} else {
			// The link type is stored as direction:id, so "inward:10000" gives the inward
			// direction and id 10000; any direction other than "inward" (case-insensitive) is
			// treated as outward.
			boolean isInwardLink = rawLinkType.split(":")[0].equalsIgnoreCase("inward");
			// Convert the string link type ID to a long
			try {
				linkTypeId = new Long(Long.parseLong(rawLinkType.split(":")[1]));
			} catch (final NumberFormatException e) {
				StringBuffer sb = new StringBuffer();
				log.error(sb.append("LinkedIssuesCondition not configured with a valid link type ID: ").append(rawLinkType)
					.append(" cannot be parsed.").toString());
				// An unparsable id is logged and the condition passes instead of blocking the
				// transition.
				return true;
			}
	
			linkedIssues = new HashSet<Issue>();
			final List<IssueLink> links = LinkUtil.getIssueLinks(issueLinkManager, issueLinkTypeManager, issueManager, issue, linkTypeId, isInwardLink, false, true);
			for (final IssueLink issueLink : links) {
				// The other end of the link is taken as the source for inward links and as the
				// destination otherwise.
				Issue linkedIssue = isInwardLink ? issueLink.getSourceObject() : issueLink.getDestinationObject();
				linkedIssues.add(linkedIssue);
			}
		}

		// if there are no linked issues, pass only in checkLinks mode
		if (linkedIssues.size() == 0) {
			// With nothing linked, the min/max and Groovy checks are skipped entirely: the result
			// is true only when conditionMode is "checkLinks".
			return (conditionMode.equals("checkLinks"));
		}

		// Check on min cardinality if one is provided
		if (!StringUtils.isBlank(minLinkedIssuesStr)) {
			// Bounds are inclusive: with a minimum of 2, two linked issues pass and one fails; a
			// non-numeric bound throws NumberFormatException out of the method.
			int minLinkedIssues = Integer.parseInt(minLinkedIssuesStr);
			if (linkedIssues.size() < minLinkedIssues) return false;
		}

		// Check on max cardinality if one is provided
		if (!StringUtils.isBlank(maxLinkedIssuesStr)) {
			int maxLinkedIssues = Integer.parseInt(maxLinkedIssuesStr);
			if (linkedIssues.size() > maxLinkedIssues) return false;
		}

		// check for Groovy condition; if none, return true
		String groovyCondition = Utils.decodeTemplate((String) args.get("groovyExpression"));
		if (!StringUtils.isBlank(groovyCondition)) {
			groovyCondition = Utils.decodeTemplate( groovyCondition );

			// convert and execute Groovy script
			GroovyExpression expression = new GroovyExpression(groovyCondition, (new WorkflowContext(transientVars, args, ps)).toString(), this.scriptManager);
			expression.addVariable("transientVars", transientVars);
			expression.addIssueVariable("issue", getIssue(transientVars));
			expression.addIssueVariable("originalIssue", getIssue(transientVars));
			boolean passes;
			boolean onePasses = false;
			for (Issue linkedIssue : linkedIssues) {
				expression.addIssueVariable("linkedIssue", linkedIssue);
				passes = expression.evalAsBoolean();
				// In all mode the loop stops at the first failing issue, while in any mode every
				// issue is evaluated and only whether one passed is recorded; results true then
				// false give false in all mode and true in any mode.
				onePasses = onePasses || passes;
				if (passes == false && checkAllLinkedIssues) {
					// all linked issues are tested and one doesn't pass
					return false;
				}
			}
			if (checkAllLinkedIssues == false && onePasses == false) {
				// no linked issue passes
				return false;
			}
		}
		// Reached when the count is within bounds and either no expression is configured or the
		// expression requirement is met.
		return true;
	}
}
