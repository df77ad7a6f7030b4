/*
 * Moves an issue back to the status it most recently left, as recorded in its status change
 * history, from within a workflow post-function. executeFunction runs the inherited
 * conditional-execution check, resolves the run-as user, then scans the history for a source
 * status that still exists. When useTransition is "yes", it tries to reach that status through an
 * available workflow transition run as that user. Otherwise, or when no available transition leads
 * there, it writes the status field directly and, if the base class allows, saves the issue and
 * records history.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.IssueWorkflowManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowTransitionUtil;
import com.atlassian.jira.workflow.WorkflowTransitionUtilFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.ErrorCollectionUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.GenericUserService;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class return to the last valid status found in the issue chghistory
 */
public class ReturnToPreviousStatusFunction extends AbstractPreserveChangesPostFunction
{
    private Logger log = LoggerFactory.getLogger(ReturnToPreviousStatusFunction.class);

    private final IssueWorkflowManager issueWorkflowManager;
    private final UserManager userManager;
    private final IssueService issueService;
    private final com.atlassian.jira.security.JiraAuthenticationContext authenticationContext;
    private final FieldValueService fieldValueService;
    private final FieldManager fieldManager;
    private final ChangeHistoryManager changeHistoryManager;
    private final StatusManager statusManager;
    private final WorkflowManager workflowManager;
    private final GenericUserService genericUserService;
    private final WorkflowTransitionUtilFactory workflowTransitionUtilFactory;



    /**
     * Services shared with the base post-function class are passed to super; the rest are kept for
     * reading history, looking up statuses, running transitions and writing fields directly.
     */
    public ReturnToPreviousStatusFunction(
            PluginLicenseManager pluginLicenseManager,
            IssueUpdater issueUpdater,
            IssueManager issueManager,
            BuildUtilsInfo buildUtilsInfo,
            IssueIndexManager indexManager,
            WorkflowUtils workflowUtils,
            IssueWorkflowManager issueWorkflowManager,
            UserManager userManager,
            PreferencesService preferencesService,
            ScriptManager scriptManager,
            IssueService issueService,
            com.atlassian.jira.security.JiraAuthenticationContext authenticationContext,
            LogManagerFactory logManagerFactory,
            FieldValueService fieldValueService,
            FieldManager fieldManager,
            ChangeHistoryManager changeHistoryManager,
            StatusManager statusManager,
            WorkflowManager workflowManager,
            GenericUserService genericUserService,
            WorkflowTransitionUtilFactory workflowTransitionUtil,
            ExecutionLogsService executionLogsService) {
        super(pluginLicenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils, executionLogsService, preferencesService, scriptManager, logManagerFactory);
        this.issueWorkflowManager = issueWorkflowManager;
        this.userManager = userManager;
        this.issueService = issueService;
        this.authenticationContext = authenticationContext;
        this.fieldValueService = fieldValueService;
        this.fieldManager = fieldManager;
        this.changeHistoryManager = changeHistoryManager;
        this.statusManager = statusManager;
        this.workflowManager = workflowManager;
        this.genericUserService = genericUserService;
        this.workflowTransitionUtilFactory = workflowTransitionUtil;
    }


    @Override
    public void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, MyIssueChangeHolder holder ) throws WorkflowException
    {
        final MutableIssue issue = getIssue(transientVars);
        // Only the exact lowercase string "yes" turns on the transition path; any other value,
        // including null or "Yes", leads to the direct status write.
        final boolean useTransition = "yes".equals(args.get("useTransition"));

        // The condition is checked before any history is read, so a false condition returns
        // without touching the issue, even when there is no previous status.
        if (!checkConditionalExecution(transientVars, args, ps))
            return;

        // This user drives the available-transition lookup, the transition's validation and
        // execution, and the direct field write with its history entry.
        ApplicationUser runAsUser = genericUserService.getRunAsUser(transientVars,args, ps, getCallerUser(transientVars,args), getIssue(transientVars));

        Status previousStatus = null;

        final List<ChangeItemBean> changeItemsForField = changeHistoryManager.getChangeItemsForField(issue, IssueFieldConstants.STATUS);
        // Reversing the list makes the scan start from the end of the returned history, and the
        // first match in that order wins.
        Collections.reverse(changeItemsForField);

        for(ChangeItemBean changeItemBean : changeItemsForField){
            // Items whose from equals their to, or that have no from value, name no earlier status
            // and are skipped. For example, with Open to In Progress followed by In Progress to
            // Review, the reversed scan meets the second item first and picks In Progress.
            if (!Objects.equals(changeItemBean.getFrom(), changeItemBean.getTo())
                    && changeItemBean.getFrom() != null
            ) {
                // The from value is a status id; a status that no longer exists looks up as null,
                // and the scan moves on to the next item.
                Status status = statusManager.getStatus(changeItemBean.getFrom());
                if(status != null) {
                    previousStatus = status;
                    break;
                }
            }
        }

        // An issue with no usable status change, such as one never transitioned, has nowhere to
        // return to, so the post-function fails.
        if (previousStatus == null) {
            throw new com.atlassian.jira.workflow.WorkflowException("Return to Previous Status post-function: no previous status to return to");
        }

        if (useTransition) {
            // see if there's a transition that can take the issue from it's current status to the desired status
            JiraWorkflow workflowType = workflowManager.getWorkflow(issue);
            // Transitions are matched by destination step id, so the status must be linked to a
            // step of the issue's current workflow.
            StepDescriptor step = workflowType.getLinkedStep(previousStatus);
            if (step == null) {
                throw new com.atlassian.jira.workflow.WorkflowException("Return to Previous Status post-function: previous status is no longer available in issue workflow");
            }
            int previousStepId = step.getId();

            // Only transitions available to the run-as user are considered; the first whose
            // unconditional result leads to the previous step is used, and conditional results are
            // not examined.
            Collection<ActionDescriptor> workflowTransitions = issueWorkflowManager.getAvailableActions(issue, runAsUser);
            for (ActionDescriptor transition : workflowTransitions) {
                if (transition.getUnconditionalResult().getStep() == previousStepId) {

                    IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();
                    issueInputParameters.setSkipScreenCheck(false);
                    issueInputParameters.setRetainExistingValuesWhenParameterNotProvided(true, false);

                    // The logged-in user is swapped to the run-as user for validation and
                    // execution and restored in the finally block, even when a WorkflowException
                    // is thrown.
                    ApplicationUser oldUser = authenticationContext.getLoggedInUser();
                    try {
                        authenticationContext.setLoggedInUser(runAsUser);
                        IssueService.TransitionValidationResult transitionValidationResult = issueService.validateTransition(runAsUser, issue.getId(), transition.getId(), issueInputParameters);

                        final WorkflowTransitionUtil workflowTransitionUtil = workflowTransitionUtilFactory.create();

                        ErrorCollection errors = null;
                        // An invalid service validation supplies its own errors; only a valid one
                        // loads the issue, user key, action id and validated field values into the
                        // WorkflowTransitionUtil, which is then validated again.
                        if (!transitionValidationResult.isValid()) {
                            errors = transitionValidationResult.getErrorCollection();
                        } else {
                            workflowTransitionUtil.setIssue(issue);
                            workflowTransitionUtil.setUserkey(runAsUser.getKey());
                            workflowTransitionUtil.setAction(transition.getId());
                            Map<String, Object> fieldValuesHolder = transitionValidationResult.getFieldValuesHolder();
                            workflowTransitionUtil.setParams(fieldValuesHolder);
                            errors = workflowTransitionUtil.validate();
                        }

                        if (errors.hasAnyErrors()) {
                            final String errMsg = ErrorCollectionUtils.buildErrorMessage(errors, "Field validation error(s) while triggering transition ["+transition.getName()+"] on issue "+issue.getKey());
                            throw new com.opensymphony.workflow.WorkflowException(errMsg);
                        }

                        // progress performs the transition; its result is null-checked, and any
                        // error aborts with the transition name and issue key in the message.
                        errors = workflowTransitionUtil.progress();
                        if (errors != null && errors.hasAnyErrors()) {
                            throw new com.opensymphony.workflow.WorkflowException(ErrorCollectionUtils.buildErrorMessage(errors, "Error(s) while triggering transition ["+transition.getName()+"] on issue "+issue.getKey()));
                        }
                    } finally {
                        authenticationContext.setLoggedInUser(oldUser);
                    }

                    // After a successful transition the method returns, so the direct write below
                    // runs only when useTransition is off or no available transition reaches the
                    // previous step.
                    return;
                }
            }
        }

        // Without a matching transition, the status is set directly through the field value
        // service, with the change collected in a fresh holder.
        FieldValueHolder fieldValueHolder = fieldValueService.createFieldValueHolder(IssueFieldConstants.STATUS, previousStatus, true);
        MyIssueChangeHolder myHolder = new MyIssueChangeHolder();
        fieldValueService.setFieldValue(issue, fieldManager.getField(IssueFieldConstants.STATUS),fieldValueHolder, null,myHolder, false, false, runAsUser, false);

        // The issue is saved only when the base class says to update it and generate history; the
        // save passes the change items of the holder given to this method, and the status change
        // gathered in myHolder is recorded separately under the run-as user.
        if (shouldUpdateIssueAndGenerateHistory(issue, transientVars, args)) {
            updateIssue(issue, holder.getChangeItems(), getCallerUser(transientVars, args), false, true);
            recordChangesForIssue(runAsUser, issue, myHolder.getChangeItems());
        }
    }

}
