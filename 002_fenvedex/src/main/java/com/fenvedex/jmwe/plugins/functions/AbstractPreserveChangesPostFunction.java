package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.LogManager;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.LoggedExecution;
import com.fenvedex.jmwe.logging.models.ExecutionLocation;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the post-functions: Jira's execute() runs the function's executeFunction() with a change holder, and the
 * run is written to the execution logs. Changes a function makes to the transition's issue are stored by Jira's
 * "store the issue" post-function when the function comes before it; after it, the function stores them itself.
 */
public abstract class AbstractPreserveChangesPostFunction implements FunctionProvider {
    static final String GENERATE_CHANGE_HISTORY_FUNCTION = "com.atlassian.jira.workflow.function.issue.GenerateChangeHistoryFunction";

    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected final PluginLicenseManager licenseManager;
    protected final IssueUpdater issueUpdater;
    protected final IssueManager issueManager;
    protected final BuildUtilsInfo buildUtilsInfo;
    protected final IssueIndexManager issueIndexManager;
    protected final WorkflowUtils workflowUtils;
    protected final ExecutionLogsService executionLogsService;
    protected final PreferencesService preferencesService;
    protected final ScriptManager scriptManager;
    private final LogManagerFactory logManagerFactory;
    protected LogManager logManager;

    public AbstractPreserveChangesPostFunction(PluginLicenseManager licenseManager, IssueUpdater issueUpdater, IssueManager issueManager,
                                               BuildUtilsInfo buildUtilsInfo, IssueIndexManager issueIndexManager, WorkflowUtils workflowUtils,
                                               ExecutionLogsService executionLogsService, PreferencesService preferencesService,
                                               ScriptManager scriptManager, LogManagerFactory logManagerFactory) {
        this.licenseManager = licenseManager;
        this.issueUpdater = issueUpdater;
        this.issueManager = issueManager;
        this.buildUtilsInfo = buildUtilsInfo;
        this.issueIndexManager = issueIndexManager;
        this.workflowUtils = workflowUtils;
        this.executionLogsService = executionLogsService;
        this.preferencesService = preferencesService;
        this.scriptManager = scriptManager;
        this.logManagerFactory = logManagerFactory;
    }

    /** The older constructor form, which some post-functions still use: the logging services are the plug-in's own components. */
    public AbstractPreserveChangesPostFunction(ThirdPartyPluginLicenseStorageManager licenseManager, IssueUpdater issueUpdater,
                                               IssueManager issueManager, BuildUtilsInfo buildUtilsInfo, IssueIndexManager issueIndexManager,
                                               WorkflowUtils workflowUtils, PreferencesService preferencesService, ScriptManager scriptManager) {
        this(licenseManager, issueUpdater, issueManager, buildUtilsInfo, issueIndexManager, workflowUtils,
                ComponentAccessor.getOSGiComponentInstanceOfType(ExecutionLogsService.class), preferencesService, scriptManager,
                ComponentAccessor.getOSGiComponentInstanceOfType(LogManagerFactory.class));
    }

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        MyIssueChangeHolder holder = new MyIssueChangeHolder();
        LoggedExecution.run(new WorkflowContext(transientVars, args, ps), logManagerFactory, executionLogsService, null, logManager -> {
            this.logManager = logManager;
            executeFunction(transientVars, args, ps, holder);
            return null;
        });
    }

    protected abstract void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps,
                                            MyIssueChangeHolder holder) throws Exception;

    protected MutableIssue getIssue(Map transientVars) {
        return (MutableIssue) transientVars.get("issue");
    }

    protected Issue getOriginalIssue(Map transientVars) {
        return (Issue) transientVars.get("originalissueobject");
    }

    /** The user taking the transition (the workflow context's caller), else the user logged in. */
    protected ApplicationUser getCallerUser(Map transientVars, Map args) {
        String userKey = new WorkflowContext(transientVars, args).getUserKey();
        return userKey == null ? null : getUserByKey(userKey);
    }

    protected ApplicationUser getUserByKey(String userKey) {
        return ComponentAccessor.getUserManager().getUserByKey(userKey);
    }

    public interface ConditionEvaluation {
        boolean evaluate(GroovyExpression expression);
    }

    /** Whether the function runs: its optional conditional-execution script, if configured, must return true. */
    protected boolean checkConditionalExecution(Map transientVars, Map args, PropertySet ps) {
        return checkConditionalExecution(transientVars, args, ps, GroovyExpression::evalAsBoolean);
    }

    /** As above, the script being evaluated by the caller (who may bind more variables first). */
    protected boolean checkConditionalExecution(Map transientVars, Map args, PropertySet ps, ConditionEvaluation evaluation) {
        GroovyExpression expression = groovyCondition(transientVars, args, ps);
        if (expression == null) {
            return true;
        }
        logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Conditional execution"));
        try {
            return evaluation.evaluate(expression);
        } finally {
            logManager.popLocationContext();
        }
    }

    /** The conditional-execution script with the issue variables bound, or null when none is configured. */
    protected GroovyExpression groovyCondition(Map transientVars, Map args, PropertySet ps) {
        String script = Utils.decodeTemplate((String) args.get(AbstractConditionalWorkflowFunction.GROOVY_EXPRESSION));
        if (!"yes".equals(args.get(AbstractConditionalWorkflowFunction.USE_GROOVY_CONDITION)) || StringUtils.isBlank(script)) {
            return null;
        }
        GroovyExpression expression = new GroovyExpression(script, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
        expression.addVariable("transientVars", transientVars);
        expression.addIssueVariable("issue", getIssue(transientVars));
        expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
        return expression;
    }

    /**
     * Whether the function must store the issue itself: outside a workflow transition, or when it runs after Jira's
     * "store the issue" post-function (OSWorkflow hands each function a copy of its descriptor's args).
     */
    protected boolean shouldUpdateIssueAndGenerateHistory(Issue issue, Map transientVars, Map args) {
        WorkflowDescriptor workflow = (WorkflowDescriptor) transientVars.get("descriptor");
        Integer actionId = (Integer) transientVars.get("actionId");
        ActionDescriptor action = workflow == null || actionId == null ? null : workflow.getAction(actionId);
        if (action == null || action.getUnconditionalResult() == null || issue.getId() == null) {
            return true;
        }
        boolean stored = false;
        for (FunctionDescriptor function : (List<FunctionDescriptor>) action.getUnconditionalResult().getPostFunctions()) {
            if (function.getArgs().equals(args)) {
                return stored;
            }
            stored |= GENERATE_CHANGE_HISTORY_FUNCTION.equals(function.getArgs().get("class.name"));
        }
        return true;
    }

    /** The older name of {@link #shouldUpdateIssueAndGenerateHistory}, which some post-functions still call. */
    protected boolean shouldUpdateCurrentIssue(Issue issue, Map transientVars, Map args) {
        return shouldUpdateIssueAndGenerateHistory(issue, transientVars, args);
    }

    /** Stores an issue's field values (its history is recorded by {@link #recordChangesForIssue}), announcing the update when asked. */
    protected void updateIssue(MutableIssue issue, List<ChangeItemBean> changeItems, ApplicationUser user, boolean dispatchEvent, boolean reindex) {
        IssueUpdateBean update = new IssueUpdateBean(issue, EventType.ISSUE_UPDATED_ID, user, dispatchEvent);
        update.setDispatchEvent(dispatchEvent);
        issueUpdater.doUpdate(update, false);
        if (reindex) {
            try {
                issueIndexManager.reIndex(issue);
            } catch (IndexException e) {
                log.error("Could not re-index " + issue.getKey(), e);
            }
        }
    }

    /** Records change items in an issue's history. */
    protected void recordChangesForIssue(ApplicationUser user, Issue issue, List<ChangeItemBean> changeItems) {
        IssueUpdateBean update = new IssueUpdateBean(issueManager.getIssueObject(issue.getId()), EventType.ISSUE_UPDATED_ID, user, false);
        update.setChangeItems(changeItems);
        update.setDispatchEvent(false);
        issueUpdater.doUpdate(update, false);
    }

    /** Carries into the transition's issue what was stored meanwhile for that issue (e.g. by a transition it triggered). */
    protected void updateIssueFromOtherIssue(MutableIssue issue, Issue updatedIssue) {
        issue.setStatus(updatedIssue.getStatus());
        issue.setResolution(updatedIssue.getResolution());
        issue.setAssignee(updatedIssue.getAssignee());
        issue.setUpdated(updatedIssue.getUpdated());
    }
}
