/*
 * Post-function that clears configured fields on each issue linked to the current issue through
 * one configured link type and direction. The link setting is parsed first, and malformed values
 * fail before any issue is touched. For each linked issue, an optional Groovy condition sees that
 * issue as linkedIssue and can skip it. Each kept issue is reloaded, its fields are cleared into a
 * change holder of its own, and it is saved as the caller or as the configured runAsUser. Issues
 * are updated one at a time, so a failure partway leaves earlier linked issues already saved.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This post function will clear the value of the given fields for all issues linked to
 * the current issue with the selected link type.
 * 
 */

public class ClearFieldValueOfLinkedIssuesFunction extends AbstractPreserveChangesPostFunction {

	/**
	 * Builds and applies the empty value for each listed field.
	 */
	private final FieldValueService fieldValueService;
	private final ScriptManager scriptManager;

	/**
	 * Supplies, with the link-type manager, the links passed to LinkUtil.getIssueLinks.
	 */
	private final IssueLinkManager issueLinkManager;
	/**
	 * Resolves the optional runAsUser argument.
	 */
	private final UserManager userManager;

	private final IssueLinkTypeManager issueLinkTypeManager;

	public ClearFieldValueOfLinkedIssuesFunction(WorkflowUtils workflowUtils,
			ThirdPartyPluginLicenseStorageManager licenseManager, IssueUpdater issueUpdater, IssueManager issueManager,
			BuildUtilsInfo buildUtilsInfo, IssueIndexManager indexManager, FieldValueService fieldValueService,
			PreferencesService preferencesService, ScriptManager scriptManager, IssueLinkManager issueLinkManager,
			UserManager userManager, IssueLinkTypeManager issueLinkTypeManager
	) {
		super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils, preferencesService, scriptManager);
		this.fieldValueService = fieldValueService;
		this.scriptManager = scriptManager;
		this.issueLinkManager = issueLinkManager;
		this.userManager = userManager;
		this.issueLinkTypeManager = issueLinkTypeManager;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void executeFunction(Map transientVars, Map args, PropertySet ps, MyIssueChangeHolder holder)
			throws WorkflowException {
		String fieldKeys = (String) args.get("fields");

		// Expected form is direction:id. For example, "inward:10000" gives an inward link with
		// type id 10000.
		String rawLinkType = (String) args.get("selectedLinkType");

		// The value must contain exactly one colon. A blank value or any other shape is rejected
		// before any issue is touched.
		if (StringUtils.isBlank(rawLinkType) || rawLinkType.split(":").length != 2) {
			throw new IllegalArgumentException("ClearFieldValueOfLinkedIssuesFunction is not configured with a valid link type ID.");
		}

		// Any direction other than "inward", in any letter case, is treated as outward.
		boolean isInwardLink = rawLinkType.split(":")[0].equalsIgnoreCase("inward");

		Long linkTypeId;
		try {
			// A non-numeric id part, as in "inward:abc", becomes an IllegalArgumentException that
			// quotes the raw setting.
			linkTypeId = new Long(Long.parseLong(rawLinkType.split(":")[1]));
		} catch (NumberFormatException e) {

			StringBuffer sb = new StringBuffer();
			sb.append("ClearFieldValueOfLinkedIssuesFunction not configured with a valid link type ID: ");
			sb.append(rawLinkType);
			sb.append(" can not be parsed.");

			throw new IllegalArgumentException(sb.toString());
		}
		
		MutableIssue issue = getIssue(transientVars);

		List<IssueLink> links = com.fenvedex.groovy.LinkUtil.getIssueLinks(issueLinkManager, issueLinkTypeManager, issueManager, issue, linkTypeId,isInwardLink, true, true);

		for (IssueLink issueLink : links) {
			// For inward links, the linked issue is the link's source; for outward links, it is
			// the destination.
			Issue linkedIssue = isInwardLink ? issueLink.getSourceObject() : issueLink.getDestinationObject();
			
			//Filter out invalid linked issues.
			GroovyExpression groovyCondition = groovyCondition(transientVars, args, ps );
			// The condition is rebuilt for each link, so each evaluation sees only its own
			// linkedIssue. A false result skips that issue.
			if(groovyCondition!=null && !groovyCondition.addIssueVariable("linkedIssue", linkedIssue).evalAsBoolean() )
			{
				continue;
			}			
			
			// The issue is reloaded by id to obtain a MutableIssue that can be changed and saved.
			MutableIssue modifiedIssue = issueManager.getIssueObject(linkedIssue
					.getId());
			// A separate holder per linked issue keeps change items from mixing between issues.
			// The holder passed in is not used.
			DefaultIssueChangeHolder changeHolder = new DefaultIssueChangeHolder();

			for (String fieldKey : fieldKeys.split(",")) {
				Field field = workflowUtils.getFieldFromKey(fieldKey);
				// An unknown key throws here. Linked issues handled in earlier iterations have
				// already been saved.
				if (field == null) {
					throw new IllegalArgumentException("Error while executing function : field ["
									+ fieldKey + "] not found");
				}
				
				FieldValueHolder newValue = fieldValueService.createFieldValueHolder( fieldKey, null );	
				fieldValueService.setFieldValue( modifiedIssue, field, newValue, null, changeHolder, false, false );
			}

			// The user is resolved for each linked issue. A non-blank runAsUser argument replaces
			// the caller.
			ApplicationUser runAsUser = getCallerUser(transientVars, args);
			if (StringUtils.isNotBlank((String) args.get("runAsUser")))
			{
				runAsUser = userManager.getUserByNameEvenWhenUnknown((String) args.get("runAsUser"));
			}
			
			// Unlike the current-issue variant, each processed linked issue is saved
			// unconditionally.
			updateIssue( modifiedIssue, changeHolder.getChangeItems(), runAsUser, false, true );
		}
	}
}
