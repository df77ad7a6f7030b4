/*
 * Runs one scheduled action each time the scheduler fires its job. It reads the action id and run
 * type from the job parameters and loads the action from the action cache. It then finds the
 * target issues by evaluating the action's JQL template and searching, and executes the action's
 * post functions on each issue as the run-as user. Start and stop are recorded through
 * RunningActionStorageService. The stop record is written in a finally block, so it is written
 * however the run ends, carrying any JQL error message.
 */
package com.fenvedex.jmwe.actions.scheduler;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.google.common.collect.Lists;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.groovy.SearchHelper;
import com.fenvedex.jmwe.actions.JMWEBasicWorkflow;
import com.fenvedex.jmwe.actions.models.ActionType;
import com.fenvedex.jmwe.actions.models.RunningActionType;
import com.fenvedex.jmwe.actions.models.ScheduledActionModel;
import com.fenvedex.jmwe.actions.services.ActionManager;
import com.fenvedex.jmwe.actions.services.PostFunctionService;
import com.fenvedex.jmwe.actions.services.RunningActionStorageService;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.PropertySetManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledActionJobRunnerImpl implements ScheduledActionJobRunner {
    private final ActionManager actionManager;
    private final UserManager userManager;
    private final PostFunctionService postFunctionService;
    private final IssueIndexManager issueIndexManager;
    private final RunningActionStorageService runningActionStorageService;
    private final IssueManager issueManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ScriptManager scriptManager;
    private final SearchHelper searchHelper;

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    public ScheduledActionJobRunnerImpl(ActionManager actionManager, UserManager userManager,
                                        PostFunctionService postFunctionService,
                                        IssueIndexManager issueIndexManager, IssueManager issueManager, RunningActionStorageService runningActionStorageService,
                                        JiraAuthenticationContext jiraAuthenticationContext, ScriptManager scriptManager, SearchHelper searchHelper) {
        this.actionManager = actionManager;
        this.postFunctionService = postFunctionService;
        this.issueIndexManager = issueIndexManager;
        this.runningActionStorageService = runningActionStorageService;
        this.issueManager = issueManager;
        this.userManager = userManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.scriptManager = scriptManager;
        this.searchHelper = searchHelper;
    }


    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        final String actionId = (String) request.getJobConfig().getParameters().get(SCHEDULED_ACTION_ID);
        final RunningActionType runningActionType = (RunningActionType) request.getJobConfig().getParameters().get(SCHEDULED_ACTION_RUN_TYPE);
        // Holds the JQL error from executeJql so the finally block can record it. It stays null
        // when a failure happens anywhere else.
        String errorMsg = null;
        log.info("Running scheduled action for actionId '{}', runningActionType '{}'", actionId, runningActionType.name());
        try {

            if (StringUtils.isBlank(actionId)) {
                throw new Exception("Tried to run job "+request.getJobId()+" without an actionId parameter?!");
            }

            // Fetch Scheduled action from cache
            ScheduledActionModel scheduledAction = (ScheduledActionModel) actionManager.getActionFromCache(actionId, ActionType.SCHEDULED);
            // A missing action gives a failed response, but the finally block still records a stop
            // for this id.
            if (scheduledAction==null) {
                return JobRunnerResponse.failed("The scheduled action with id="+actionId+" no longer exists!");
            }

            List<Issue> issues = Lists.newArrayList();
            // A JQL failure does not end the run. issues stays empty, the start is recorded with 0
            // issues, the loop is skipped and success is returned, while the stop record carries
            // the message.
            errorMsg = this.executeJql(scheduledAction, issues);

            runningActionStorageService.recordActionStart(actionId, runningActionType, issues.size(), new Date());
            log.info("Scheduled action actionId '{}' start recorded. Issue size is '{}'", actionId, issues.size());

            // Execute the post functions for each issue
            ApplicationUser callerUser = userManager.getUserByName(scheduledAction.getRunAsUser());
            // Set the user in the JIRA authentication context
            jiraAuthenticationContext.setLoggedInUser(callerUser);

            JMWEBasicWorkflow basicWorkflow = new JMWEBasicWorkflow(callerUser.getKey());
            // One in-memory property set is shared by every issue's post-function run, while each
            // run gets its own fresh empty map.
            PropertySet ps = PropertySetManager.getInstance("memory", null);

            for (Issue issue : issues) {

                // Each issue is reloaded by id through IssueManager before its post functions
                // execute.
                basicWorkflow.executePostFunctionsWithTxn(
                        ps,
                        issueManager.getIssueObject(issue.getId()),
                        callerUser,
                        scheduledAction,
                        new HashMap<String, Object>(),
                        issueIndexManager,
                        false
                );
            }
            return JobRunnerResponse.success();
        } catch (final Exception e) {
            // Any exception, including the one for a blank id, becomes a failed response instead
            // of reaching the scheduler.
            return JobRunnerResponse.failed(e);
        } finally {
            // Always record the stop of the running action
            runningActionStorageService.recordActionStop(actionId, RunningActionType.NOT_RUNNING, new Date(), errorMsg);
            log.info("Scheduled action actionId '{}' stop recorded", actionId);
        }
    }

    private String executeJql(ScheduledActionModel scheduledAction, List<Issue> issues) {
        ApplicationUser callerUser = userManager.getUserByName(scheduledAction.getRunAsUser());
        // generate JQL result
        final String jqlExpr = scheduledAction.getJql();
        // With blank JQL no search runs, the issue list stays empty and null is returned.
        if(StringUtils.isNotBlank(jqlExpr)){

            // The stored JQL is decoded with Utils.decodeTemplate and treated as a Groovy
            // template, so evalTemplate yields the JQL text that is actually searched.
            GroovyExpression expression = new GroovyExpression(Utils.decodeTemplate(jqlExpr), "", scriptManager);

            try {
                // The search runs as the run-as user and is capped at the action's maxIssues.
                // Results are appended to the caller's list.
                List<Issue> resultIssues = SearchHelper.getIssues(
                        searchHelper.search(callerUser, expression.evalTemplate(), scheduledAction.getMaxIssues())
                );
                issues.addAll(resultIssues);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return e.getMessage(); // return error to be recorded for the scheduled action
            }
        }
        return null; // null means no error.
    }
}
