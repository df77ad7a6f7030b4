/*
 * Blocks a transition unless every issue linked to the current issue through one configured link
 * type and direction is in one of a set of allowed statuses. Linked issues can first be narrowed
 * to a single issue type, and issues of any other type are ignored. With no matching links, the
 * loop never runs and the condition passes.
 */
package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringUtils;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.fenvedex.groovy.LinkUtil;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkedIssuesStatusCondition extends LicensedCondition {
    
    private Logger log = LoggerFactory.getLogger(LinkedIssuesStatusCondition.class);
   
	private final IssueLinkManager issueLinkManager;
	private final IssueLinkTypeManager issueLinkTypeManager;
	private final IssueManager issueManager;
    
    public LinkedIssuesStatusCondition(final ThirdPartyPluginLicenseStorageManager licenseManager, final IssueLinkManager issueLinkManager,
    		final IssueLinkTypeManager issueLinkTypeManager, final IssueManager issueManager) {
        super(licenseManager);
		this.issueLinkManager = issueLinkManager;
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.issueManager = issueManager;
    }
    
    @SuppressWarnings("rawtypes")
	@Override
	public boolean doPassesCondition(final Map transientVars, final Map args, final PropertySet ps) throws WorkflowException {
		Issue issue = getIssue(transientVars);
		boolean isInwardLink;
		String rawLinkType = (String) args.get("selectedLinkType");
		String statuses = (String) args.get("statuses");
		String issueTypeId = (String) args.get("selectedIssueType");

		Long linkTypeId;

		// selectedLinkType has the form direction:id; only "inward" (case-insensitive) selects the
		// link's source side, and anything else selects the destination side.
		isInwardLink = rawLinkType.split(":")[0].equalsIgnoreCase("inward");
		try {
			linkTypeId = new Long(Long.parseLong(rawLinkType.split(":")[1]));
		} catch (final NumberFormatException e) {
			StringBuffer sb = new StringBuffer();
			log.warn(sb.append("LinkedIssuesStatusCondition not configured with a valid link type ID: ").append(rawLinkType)
				.append(" cannot be parsed.").toString());
			// A non-numeric id is logged as a warning and the condition passes.
			return true;
		}


		List<IssueLink> links = LinkUtil.getIssueLinks(issueLinkManager, issueLinkTypeManager, issueManager, issue, linkTypeId, isInwardLink, false, true);
		for (final IssueLink issueLink : links) {
			Issue linkedIssue = isInwardLink ? issueLink.getSourceObject() : issueLink.getDestinationObject();
			// A blank selectedIssueType means no filter; otherwise a linked issue of a different
			// type is skipped and cannot cause a failure.
			if (!StringUtils.isBlank(issueTypeId) && ! linkedIssue.getIssueTypeId().equals(issueTypeId)) {
				continue;
			}
			boolean inRightStatus = false;
			// statuses is a comma-separated list of status ids compared as exact strings, so "1,3"
			// accepts ids 1 and 3, but a token with a space such as " 3" never matches.
			StringTokenizer st = new StringTokenizer(statuses, ",");
			while (st.hasMoreTokens()) {
				String statusId = st.nextToken();
				if (linkedIssue.getStatusId().equals(statusId)) {
					inRightStatus = true;
					break;
				}
			}
			if (!inRightStatus) {
				// A single linked issue outside the list is enough to fail the whole condition.
				return false;
			}
		}
		return true;
    }	
}
