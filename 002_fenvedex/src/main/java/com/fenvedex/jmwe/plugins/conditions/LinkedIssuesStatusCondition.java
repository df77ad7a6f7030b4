/*
 * Passes or fails a transition according to the statuses of issues related to the current issue.
 * The condition mode sets two flags: bNot inverts the per-issue status test, and bAll picks
 * allMatch over anyMatch on the related-issue stream. A related issue whose type differs from the
 * selected issue type is not tested at all and simply yields bAll. Such an issue therefore never
 * blocks an all-match and never satisfies an any-match.
 */
package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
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

import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkedIssuesStatusCondition extends LicensedCondition {
	private Logger log = LoggerFactory.getLogger(LinkedIssuesStatusCondition.class);

	private final IssueLinkManager issueLinkManager;
	private final IssueLinkTypeManager issueLinkTypeManager;
	private final IssueManager issueManager;
	private final SearchService searchService;
	private final ScriptManager scriptManager;

	public LinkedIssuesStatusCondition(PluginLicenseManager licenseManager,
	                                   IssueLinkManager issueLinkManager,
	                                   IssueLinkTypeManager issueLinkTypeManager,
	                                   IssueManager issueManager,
	                                   SearchService searchService,
	                                   ScriptManager scriptManager,
	                                   LogManagerFactory logManagerFactory,
	                                   ExecutionLogsService executionLogsService) {
		super(licenseManager, logManagerFactory, executionLogsService);
		this.issueLinkManager = issueLinkManager;
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.issueManager = issueManager;
		this.searchService = searchService;
		this.scriptManager = scriptManager;
	}

	@Override
	public boolean doPassesCondition(final Map transientVars, final Map args, final PropertySet ps) throws WorkflowException {
		Issue issue = getIssue(transientVars);
		String rawLinkType = Utils.decodeTemplate((String) args.get("selectedLinkType"));
		final String statuses = (String) args.get("statuses");
		final String issueTypeId = (String) args.get("selectedIssueType");

		// Mode mapping: no mode or all-in-status means all issues and not negated. none-in-status
		// means all issues and negated. one-not-in-status means any issue and negated. Any other
		// value means any issue and not negated.
		final boolean bNot = "none-in-status".equals(args.get("conditionMode")) || "one-not-in-status".equals(args.get("conditionMode"));
		final boolean bAll = args.get("conditionMode") == null || "all-in-status".equals(args.get("conditionMode")) || "none-in-status".equals(args.get("conditionMode"));

		IssueRelationType issueRelationType = new IssueRelationType(rawLinkType, issueLinkTypeManager);

		// A blank selected issue type means every related issue is tested. Otherwise only issues
		// whose type id equals it exactly are tested.
		Predicate<Issue> issuePredicate = (linkedIssue) -> {
			if (!StringUtils.isNotBlank(issueTypeId) || issueTypeId.equals(linkedIssue.getIssueTypeId())) {
				boolean inSelectedStatus = false;
				// statuses is a comma-separated list of status ids compared by exact string
				// equality. A token such as " 3", with a leading space, would not equal status id
				// 3.
				StringTokenizer st = new StringTokenizer(statuses, ",");
				// Issues that are not MutableIssue are reloaded by id through IssueManager before
				// their status id is read.
				linkedIssue = (linkedIssue instanceof MutableIssue) ?
					(MutableIssue) linkedIssue :
					issueManager.getIssueObject(linkedIssue.getId());
				while (st.hasMoreTokens()) {
					String statusId = st.nextToken();
					if (linkedIssue.getStatusId().equals(statusId)) {
						inSelectedStatus = true;
						break;
					}
				}
				if (bNot) {
					return !inSelectedStatus;
				} else {
					return inSelectedStatus;
				}
			} else {
				return bAll;
			}
		};

		if (issueRelationType.isGroovy()) {
			logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Issue relation script"));
		}

		// The second flag here is true, unlike the false passed by LinkedIssuesCondition. The
		// stream is consumed only by the match call at the end.
		Stream<Issue> issueStream = LinkUtil.relatedIssuesStream(
			issueLinkManager,
			issueManager,
			issue,
			issueRelationType,
			true,
			true,
			transientVars,
			new WorkflowContext(transientVars, args, ps).toString(),
			issue,
			scriptManager,
			searchService,
			1000,
			getCallerUser(transientVars, args)
		);

		if (issueRelationType.isGroovy()) {
			logManager.popLocationContext();
		}

		// An empty stream makes allMatch true and anyMatch false. For example, with none-in-status
		// and statuses "3", related issues in statuses 1 and 3 give true then false, so allMatch
		// fails.
		if (bAll) {
			return issueStream.allMatch(issuePredicate);
		} else {
			return issueStream.anyMatch(issuePredicate);
		}

	}

}
