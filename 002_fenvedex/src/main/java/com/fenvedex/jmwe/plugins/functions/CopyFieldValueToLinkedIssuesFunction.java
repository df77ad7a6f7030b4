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

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Post-function that copy the value of a field to each linked issue according
 * to its direction and type.
 *
 */
public class CopyFieldValueToLinkedIssuesFunction extends
		AbstractPreserveChangesPostFunction {
	private static final String INWARD = "inward";
	private static final String FIELD = "field";
	private final IssueLinkManager issueLinkManager;
	private final UserManager userManager;
	private final FieldValueService fieldValueService;
	private final IssueLinkTypeManager issueLinkTypeManager;
	

	public CopyFieldValueToLinkedIssuesFunction(WorkflowUtils workflowUtils,
			ThirdPartyPluginLicenseStorageManager licenseManager,
			IssueUpdater issueUpdater, IssueManager issueManager,
			BuildUtilsInfo buildUtilsInfo, IssueIndexManager indexManager,
			IssueLinkManager issueLinkManager, UserManager userManager,
			FieldValueService fieldValueService,
			PreferencesService preferencesService, ScriptManager scriptManager, IssueLinkTypeManager issueLinkTypeManager) {
		super(licenseManager, issueUpdater, issueManager, buildUtilsInfo,
				indexManager, workflowUtils, preferencesService, scriptManager);
		this.issueLinkManager = issueLinkManager;
		this.userManager = userManager;
		this.fieldValueService = fieldValueService;
		this.issueLinkTypeManager = issueLinkTypeManager;
	}

	@Override
	public void executeFunction(Map transientVars, Map args, PropertySet ps,
			MyIssueChangeHolder holder) throws WorkflowException {
		String fieldKey = (String) args.get(FIELD);

		String rawLinkType = (String) args.get("selectedLinkType");
		boolean appendValues = "yes".equalsIgnoreCase((String) args
				.get("appendValues"));
		boolean ignoreEmptyValue = "yes".equalsIgnoreCase((String) args
				.get("ignoreEmptyValue"));
		if (StringUtils.isBlank(rawLinkType)
				|| rawLinkType.split(":").length != 2)
			throw new IllegalArgumentException(
					"CopyFieldValueToLinkedIssuesFunction is not configured with a valid link type ID.");
		boolean isInwardLink = rawLinkType.split(":")[0]
				.equalsIgnoreCase(INWARD);
		Long linkTypeId;
		try {
			linkTypeId = new Long(Long.parseLong(rawLinkType.split(":")[1]));
		} catch (NumberFormatException nfe) {
			StringBuffer sb = new StringBuffer();
			throw new IllegalArgumentException(
					sb.append(
							"CopyFieldValueToLinkedIssuesFunction not configured with a valid link type ID: ")
							.append(rawLinkType).append(" can not be parsed.")
							.toString());
		}
		Field field = workflowUtils.getFieldFromKey(fieldKey);
		if (field == null) {
			throw new IllegalArgumentException(
					"Error while executing function : field [" + fieldKey
							+ "] not found");
		}
		MutableIssue issue = this.getIssue(transientVars);
		FieldValueHolder sourceValue = fieldValueService
				.createFieldValueHolder(issue, fieldKey);
		if (!ignoreEmptyValue || !sourceValue.isEmpty()) {
			List<IssueLink> links = com.fenvedex.groovy.LinkUtil.getIssueLinks(issueLinkManager,issueLinkTypeManager,issueManager,  issue, linkTypeId, isInwardLink, true,true) ;
			for (IssueLink issueLink : links) {
				Issue linkedIssue = isInwardLink ? issueLink.getSourceObject() : issueLink.getDestinationObject() ;
				Object currentValue = fieldValueService.getFieldValueFromIssue(linkedIssue,field, true);
				// Verify the optional groovy condition
				GroovyExpression groovyExpression = this.groovyCondition(
						transientVars, args, ps);
				if ((groovyExpression != null && !(Boolean) groovyExpression
						.addIssueVariable("linkedIssue", linkedIssue).addVariable(
								"currentValue", currentValue).eval())
						|| ((currentValue != null && (!(currentValue instanceof Collection)
								|| !((Collection<?>) currentValue).isEmpty())) && !appendValues
								&& args.get("copyOnlyIfNotSet") != null && ((String) args
								.get("copyOnlyIfNotSet"))
								.equalsIgnoreCase("yes"))) {
					continue;
				}
				MutableIssue mutableIssue = issueManager
						.getIssueObject(linkedIssue.getId());
				DefaultIssueChangeHolder changeHolder = new DefaultIssueChangeHolder();
				fieldValueService
						.setFieldValue(
								mutableIssue,
								field,
								sourceValue,
								appendValues ? currentValue : null,
								changeHolder,
								false,
								"yes".equalsIgnoreCase((String) args
										.get("createMissingValues")));

				ApplicationUser runAsUser = this.getCallerUser(transientVars,
						args);

				if (StringUtils.isNotBlank((String) args.get("runAsUser"))) {
					runAsUser = userManager
							.getUserByNameEvenWhenUnknown((String) args
									.get("runAsUser"));

				}
				this.updateIssue(mutableIssue, changeHolder.getChangeItems(),
						runAsUser, true, true);
				this.recordChangesForIssue(runAsUser, mutableIssue, changeHolder.getChangeItems());
			}
		}
	}
}
