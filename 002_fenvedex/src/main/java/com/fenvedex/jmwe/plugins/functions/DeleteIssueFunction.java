/*
 * Deletes the transition's issue five seconds after the post-function runs. Once the conditional
 * script passes, it resolves the run-as user and validates the deletion for that user. It then
 * shows that user a warning message and schedules the delete on a one-thread scheduler, so the
 * delete runs on another thread after executeFunction has returned.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.groovy.messaging.Message;
import com.fenvedex.groovy.messaging.MessageManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.GenericUserService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DeleteIssueFunction extends AbstractPreserveChangesPostFunction {
	private final GenericUserService genericUserService;
	private final IssueService issueService;
	private final MessageManager messageManager;

	public DeleteIssueFunction(WorkflowUtils workflowUtils, PluginLicenseManager licenseManager,
							   IssueUpdater issueUpdater, IssueManager issueManager, BuildUtilsInfo buildUtilsInfo,
							   IssueIndexManager issueIndexManager, PreferencesService preferencesService, ScriptManager scriptManager, LogManagerFactory logManagerFactory, GenericUserService genericUserService, IssueService issueService, MessageManager messageManager, ExecutionLogsService executionLogsService) {
		super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, issueIndexManager, workflowUtils, executionLogsService, preferencesService, scriptManager, logManagerFactory);
		this.genericUserService = genericUserService;
		this.issueService = issueService;
		this.messageManager = messageManager;
	}

	@Override
	public void executeFunction(final Map<String, Object> transientVars, final Map<String, String> args, @SuppressWarnings("rawtypes") PropertySet ps, MyIssueChangeHolder myIssueChangeHolder) {
		final MutableIssue issue = getIssue(transientVars);

		if (!checkConditionalExecution(transientVars, args, ps)) {
			return;
		}

		// Unlike the copy functions, notifications are off unless the argument is "yes".
		final boolean sendNotification = "yes".equalsIgnoreCase(args.get("sendNotification"));

		final ApplicationUser runAsUser = genericUserService.getRunAsUser(transientVars, args, ps, getCallerUser(transientVars, args), getIssue(transientVars));

		final IssueService.DeleteValidationResult deleteValidationResult = issueService.validateDelete(runAsUser, issue.getId());
		// If the run-as user may not delete the issue, the function returns without any message or
		// error.
		if (!deleteValidationResult.isValid()) {
			return;
		}
		// The message's five seconds match the delay given to schedule below.
		messageManager.sendMessage(issue.getKey(), runAsUser, new Message(Message.MessageType.WARNING, "Delete Issue", "Please note that this issue will be deleted in 5 secs.", true));
		// A new single-thread scheduler is created on each run and is used only for this one
		// delayed delete.
		final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
		executor.schedule(new Runnable() {
			// The delete reuses the validation result obtained earlier, so it acts with the same
			// run-as user and issue that were validated.
			public void run() { issueService.delete(runAsUser, deleteValidationResult, EventDispatchOption.ISSUE_DELETED, sendNotification); }
		}, 5, TimeUnit.SECONDS);
		// the already scheduled deletion still runs; the pool's thread ends afterwards
		executor.shutdown();
	}
}
