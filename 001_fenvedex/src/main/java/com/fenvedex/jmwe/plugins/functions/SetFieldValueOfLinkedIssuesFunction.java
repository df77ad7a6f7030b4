/*
 * A workflow post-function that writes one configured value into a single field of each issue
 * linked to the current issue through one link type and direction. executeFunction checks the link
 * setting, finds the field, and can build one Groovy expression or template bound to the current
 * and original issue. It then walks the links returned by LinkUtil. For each linked issue it may
 * skip on a Groovy condition, on copyOnlyIfNotSet or on an empty new value. Otherwise it sets the
 * field through FieldValueService and saves that issue with updateIssue.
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
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SetFieldValueOfLinkedIssuesFunction extends AbstractPreserveChangesPostFunction {
	private final FieldValueService fieldValueService;
	private final IssueLinkManager issueLinkManager;
	private final UserManager userManager;
	private final ScriptManager scriptManager;
	private final IssueLinkTypeManager issueLinkTypeManager;

	public SetFieldValueOfLinkedIssuesFunction(WorkflowUtils workflowUtils, ThirdPartyPluginLicenseStorageManager licenseManager,
			IssueUpdater issueUpdater, IssueManager issueManager, BuildUtilsInfo buildUtilsInfo,
			IssueIndexManager indexManager, FieldValueService fieldValueService, IssueLinkManager issueLinkManager, UserManager userManager,
			PreferencesService preferencesService, ScriptManager scriptManager, IssueLinkTypeManager issueLinkTypeManager) {
		super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils, preferencesService, scriptManager);
		this.fieldValueService = fieldValueService;
		this.issueLinkManager = issueLinkManager;
		this.userManager = userManager;
		this.scriptManager = scriptManager;
		this.issueLinkTypeManager = issueLinkTypeManager;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void executeFunction(Map transientVars, Map args, PropertySet ps, MyIssueChangeHolder holder) throws WorkflowException {
		String fieldKey = (String) args.get("field");

		// expected format: "<direction>:<linkTypeId>"
		String rawLinkType = (String) args.get("selectedLinkType");
		// These flags are true only for "yes" in any case; a missing argument gives false.
		boolean appendValues = "yes".equalsIgnoreCase((String) args.get("appendValues"));
		boolean ignoreEmptyValue = "yes".equalsIgnoreCase((String) args.get("ignoreEmptyValue"));

		// The setting must split into exactly two parts: "inward:10000" passes, while "inward",
		// "inward:" (split drops the trailing empty part) and "a:b:c" are rejected.
		if ((StringUtils.isBlank(rawLinkType)) || (rawLinkType.split(":").length != 2)) {
			throw new IllegalArgumentException("SetFieldValueOfLinkedIssuesFunction is not configured with a valid link type ID.");
		}

		// Any direction word other than "inward" is treated as outward.
		boolean isInwardLink = rawLinkType.split(":")[0].equalsIgnoreCase("inward");
		Long linkTypeId;

		// A non-numeric id such as "inward:abc" is reported with the raw setting in the message.
		try {
			linkTypeId = new Long(Long.parseLong(rawLinkType.split(":")[1]));
		} catch (NumberFormatException e) {
			StringBuffer sb = new StringBuffer();
			throw new IllegalArgumentException(sb.append("SetFieldValueOfLinkedIssuesFunction not configured with a valid link type ID: ").append(rawLinkType).append(" can not be parsed.").toString());
		}

		Field field = workflowUtils.getFieldFromKey(fieldKey);
		if (field == null) {
			throw new IllegalArgumentException("Error while executing function : field [" + fieldKey + "] not found");
		}
		MutableIssue issue = getIssue(transientVars);
		// The decoded value serves both as the literal value and as the script or template source.
		String value = Utils.decodeTemplate((String) args.get("value"));
		boolean useGroovy = "expression".equals(args.get("valueType"));
		boolean useTemplate = "template".equals(args.get("valueType"));

		GroovyExpression groovyExpression = null;
		// The expression is built once, before the loop, and reused for every linked issue.
		if ((useGroovy) || (useTemplate)) {
			groovyExpression = new GroovyExpression(value, new WorkflowContext(transientVars, args, ps).toString(), this.scriptManager);
			groovyExpression.addVariable("transientVars", transientVars);
			groovyExpression.addIssueVariable("issue", issue);
			groovyExpression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
		}

		List<IssueLink> links = com.fenvedex.groovy.LinkUtil.getIssueLinks(this.issueLinkManager, this.issueLinkTypeManager, this.issueManager, issue, linkTypeId, isInwardLink, true, true);
		for (IssueLink issueLink : links) {
			// For inward links the other issue is the link's source; for outward links it is the
			// destination.
			Issue linkedIssue = isInwardLink ? issueLink.getSourceObject() : issueLink.getDestinationObject();

			// The value is read before any change and feeds the condition, the copyOnlyIfNotSet
			// check and append mode.
			Object currentValue = this.fieldValueService.getFieldValueFromIssue(linkedIssue, field, true);
			// The condition is fetched again for each link; a null result means no condition, so
			// the link is processed.
			GroovyExpression groovyCondition = groovyCondition(transientVars, args, ps);
			if ((groovyCondition != null) && (!groovyCondition.addIssueVariable("linkedIssue", linkedIssue).addVariable("currentValue", currentValue).evalAsBoolean())) {
				continue;
			}
			// Skips links whose field is already set, but only when append mode is off and
			// copyOnlyIfNotSet is "yes"; an empty collection counts as not set.
			if ((currentValue != null) && (((!(currentValue instanceof Collection)) || (!((Collection) currentValue).isEmpty()))) && (!appendValues) && (args.get("copyOnlyIfNotSet") != null) && (((String) args.get("copyOnlyIfNotSet")).equalsIgnoreCase("yes"))) {
				continue;
			}
			// The issue is loaded again by id, and this object is the one the change is made to
			// and saved.
			MutableIssue modifiedIssue = this.issueManager.getIssueObject(linkedIssue.getId());
			DefaultIssueChangeHolder changeHolder = new DefaultIssueChangeHolder();

			FieldValueHolder newValue;
			if ((useGroovy) || (useTemplate)) {
				// The expression sees the reloaded issue as linkedIssue, while the condition above
				// was given the issue taken from the link.
				groovyExpression.addIssueVariable("linkedIssue", modifiedIssue);
				groovyExpression.addVariable("currentValue", currentValue);

				Object res = null;
				if (useGroovy)
					res = groovyExpression.eval();
				else {
					res = groovyExpression.evalTemplate();
				}
				newValue = this.fieldValueService.createFieldValueHolderFomGroovyResult(res, fieldKey);

				// Clearing these bindings leaves the shared expression with no per-link values
				// between iterations.
				groovyExpression.addIssueVariable("linkedIssue", null);
				groovyExpression.addVariable("currentValue", null);
			} else {
				newValue = new FieldValueHolder(value);
			}
			// With ignoreEmptyValue, an empty result leaves that linked issue untouched.
			if ((ignoreEmptyValue) && (newValue.isEmpty())) {
				continue;
			}

			// In append mode the current value is passed so the new value is added to it;
			// otherwise null is passed and the field is replaced.
			this.fieldValueService.setFieldValue(modifiedIssue, field, newValue, appendValues ? currentValue : null, changeHolder, false, "yes".equalsIgnoreCase((String) args.get("createMissingValues")));

			// A non-blank runAsUser argument replaces the caller as the user for the save.
			ApplicationUser runAsUser = getCallerUser(transientVars, args);
			if (StringUtils.isNotBlank((CharSequence) args.get("runAsUser"))) {
				runAsUser = this.userManager.getUserByNameEvenWhenUnknown((String) args.get("runAsUser"));
			}
			// Each linked issue is saved with its own update, using the change items collected for
			// it alone.
			updateIssue(modifiedIssue, changeHolder.getChangeItems(), runAsUser, true, true);
		}
	}
}
