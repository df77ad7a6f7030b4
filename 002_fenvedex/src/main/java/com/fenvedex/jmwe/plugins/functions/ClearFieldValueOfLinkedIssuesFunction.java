/*
 * Workflow post function that clears the listed fields on every issue related to the transitioning
 * issue through a configured link type. It decodes and validates the link type, then streams the
 * related issues. Each linked issue is handled by processIssue inside a logging location pushed
 * before the call and popped after it. processIssue applies a per-issue condition and clears the
 * fields as a resolved run-as user. The current issue's changes join the workflow's holder, while
 * every other linked issue is saved and given history on its own.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.IssueRelationType;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.models.ExecutionLocation;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.GenericUserService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ClearFieldValueOfLinkedIssuesFunction extends AbstractPreserveChangesPostFunction {
	private final FieldValueService fieldValueService;
	private final ScriptManager scriptManager;
	private final IssueLinkManager issueLinkManager;
	private final UserManager userManager;
	private final IssueLinkTypeManager issueLinkTypeManager;
	private final SearchService searchService;
	private final GenericUserService genericUserService;

	public ClearFieldValueOfLinkedIssuesFunction(WorkflowUtils workflowUtils, PluginLicenseManager licenseManager,
			IssueUpdater issueUpdater, IssueManager issueManager, BuildUtilsInfo buildUtilsInfo,
			IssueIndexManager indexManager, FieldValueService fieldValueService,
			PreferencesService preferencesService, ScriptManager scriptManager, IssueLinkManager issueLinkManager,
			UserManager userManager, IssueLinkTypeManager issueLinkTypeManager,
			SearchService searchService, LogManagerFactory logManagerFactory,
			GenericUserService genericUserService, ExecutionLogsService executionLogsService) {
		super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils,
				executionLogsService, preferencesService, scriptManager, logManagerFactory);
		this.fieldValueService = fieldValueService;
		this.scriptManager = scriptManager;
		this.issueLinkManager = issueLinkManager;
		this.userManager = userManager;
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.searchService = searchService;
		this.genericUserService = genericUserService;
	}

	@Override
	public void executeFunction(Map<String, Object> transientVars, Map<String, String> args,
			PropertySet ps, MyIssueChangeHolder holder) throws WorkflowException {
		String fieldKeys = args.get("fields");
		// The template is decoded before the blank check, so a value that decodes to whitespace is
		// rejected as well.
		String rawLinkType = Utils.decodeTemplate(args.get("selectedLinkType"));

		if (StringUtils.isBlank(rawLinkType)) {
			throw new IllegalArgumentException(
					"ClearFieldValueOfLinkedIssuesFunction is not configured with a valid link type ID.");
		}

		MutableIssue issue = getIssue(transientVars);
		IssueRelationType issueRelationType = new IssueRelationType(rawLinkType, issueLinkTypeManager);
		
		com.fenvedex.groovy.LinkUtil.relatedIssuesStream(issueLinkManager, issueManager,
				issue, issueRelationType, true, true,
				transientVars, new WorkflowContext(transientVars, args, ps).toString(),
				getOriginalIssue(transientVars), scriptManager, searchService, 1000, getCallerUser(transientVars, args))
		.forEach(linkedIssue -> {
			// The linked issue's key is pushed as an iteration context so log entries made during
			// processIssue are tied to that issue.
			logManager.pushLocationContext(new ExecutionLocation.Iteration(linkedIssue.getKey()));
			// If the stream yields the transitioning issue itself, the workflow's holder is passed
			// so its changes join the transition's own. Otherwise null tells processIssue to save
			// the issue separately.
			this.processIssue(transientVars, args, ps, linkedIssue.equals(issue) ? holder : null, fieldKeys,
					linkedIssue);
			logManager.popLocationContext();
		});
	}

	private void processIssue(Map transientVars, @SuppressWarnings("rawtypes") Map args, PropertySet ps,
			MyIssueChangeHolder holder, String fieldKeys, Issue linkedIssue) {
		// The condition is evaluated once per linked issue, with that issue bound as both
		// "linkedIssue" and "relatedIssue". A false result skips only that issue.
		if (!checkConditionalExecution(transientVars, args, ps, x -> x.addIssueVariable("linkedIssue", linkedIssue)
				.addIssueVariable("relatedIssue", linkedIssue).evalAsBoolean())) {
			return;
		}

		// Issues that are not already mutable are reloaded by ID so their fields can be written.
		MutableIssue modifiedIssue = linkedIssue instanceof MutableIssue ? (MutableIssue) linkedIssue
				: issueManager.getIssueObject(linkedIssue.getId());

		// A fresh holder for each separately saved issue keeps its change items apart from every
		// other issue's save and history.
		DefaultIssueChangeHolder changeHolder = holder != null ? holder : new DefaultIssueChangeHolder();

		// The run-as user is resolved from the function arguments, the caller and the
		// transitioning issue, not the linked one. It is recomputed for every linked issue.
		ApplicationUser runAsUser = genericUserService.getRunAsUser(transientVars, args, ps, getCallerUser(transientVars, args), getIssue(transientVars));
		
		for (String fieldKey : fieldKeys.split(",")) {
            Field field = workflowUtils.getFieldFromKey(fieldKey);
            if (field == null) {
                // This exception propagates out of the forEach lambda, so linked issues not yet
                // reached are left unprocessed.
                throw new IllegalArgumentException("Error while executing function : field [" +fieldKey+"] not found");
            }
            FieldValueHolder newValue = fieldValueService.createFieldValueHolder(fieldKey, null, true);
			// Unlike the single-issue clear function, values are written as the run-as user rather
			// than the caller.
			fieldValueService.setFieldValue(modifiedIssue, field, newValue, null, changeHolder, false, false, runAsUser, false);
		}

		// the caller's own issue is saved by the workflow; other linked issues are saved here
		if (holder == null) {
			// The save runs even when nothing changed; history is recorded only when at least one
			// change item exists.
			updateIssue(modifiedIssue, changeHolder.getChangeItems(), runAsUser, false, true);
			if (!changeHolder.getChangeItems().isEmpty()) {
				recordChangesForIssue(runAsUser, linkedIssue, changeHolder.getChangeItems());
			}
		}
	}

}
