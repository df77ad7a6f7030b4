/*
 * Builds the issue tab that lists an issue's status transitions, and decides whether that tab is
 * shown. getActions reads the issue's status and workflow change history into a time-ordered list
 * of TransitionIssueAction entries, then walks the workflow engine's OS_HISTORYSTEP rows beside
 * that list to recover which workflow transition produced each status change. The constructor
 * works out once the database schema prefix that the query later needs. showPanel depends only on
 * a stored preference, which may name a Groovy script to evaluate. The returned list always starts
 * with a creation entry and ends with a current-status entry followed by a footer action.
 */
package com.fenvedex.jmwe.tabpanels;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.database.DatabaseConfigurationManager;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.status.SimpleStatus;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.ofbiz.OfBizConnectionFactory;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel3;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.plugin.profile.UserFormatManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.ofbiz.core.entity.config.DatasourceInfo;
import org.ofbiz.core.entity.config.EntityConfigUtil;
import org.ofbiz.core.entity.jdbc.ReadOnlySQLProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Issue tab panel whose entries carry old and new status, author, time, time spent in the previous
 * status, workflow, and the resolved transition name and ID.
 */
public class TransitionsTabPanel extends AbstractIssueTabPanel3 {
    private final ChangeHistoryManager changeHistoryManager;
    private final StatusManager statusManager;
    /**
     * Either the datasource schema name plus a dot, or empty, so the history table name can be
     * qualified in the SQL string.
     */
    private final String schemaPrefix;

    private final WorkflowManager workflowManager;
    private final UserFormatManager userFormatManager;
    private final I18nHelper i18nHelper;
    protected final PreferencesService preferencesService;
    private final DateTimeFormatterFactory dateTimeFormatterFactory;
    private final ScriptManager scriptManager;

    /**
     * Looked up from the component registry rather than injected; it supplies the datasource name
     * for the read-only SQL processor in getActions.
     */
    private final DatabaseConfigurationManager databaseConfigurationManager;

    private final Logger log = LoggerFactory.getLogger(TransitionsTabPanel.class);

    /**
     * Stores the injected services, then resolves the schema prefix from the default OfBiz
     * datasource's entity configuration, so the prefix is fixed for the life of this panel.
     */
    public TransitionsTabPanel(
            ChangeHistoryManager changeHistoryManager,
            StatusManager statusManager,
            WorkflowManager workflowManager,
            DateTimeFormatter formatter,
            UserFormatManager userFormatManager,
            I18nHelper i18nHelper,
            PreferencesService preferencesService,
            DateTimeFormatterFactory dateTimeFormatterFactory,
            ScriptManager scriptManager) {
        this.changeHistoryManager = changeHistoryManager;
        this.statusManager = statusManager;
        this.workflowManager = workflowManager;
        this.userFormatManager = userFormatManager;
        this.i18nHelper = i18nHelper;
        this.preferencesService = preferencesService;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.scriptManager = scriptManager;

        this.databaseConfigurationManager = ComponentAccessor.getComponent(DatabaseConfigurationManager.class);

        // The datasource name known to the connection factory is used as the helper name for
        // looking up its entity-engine configuration, which carries the schema name.
        OfBizConnectionFactory factory = new DefaultOfBizConnectionFactory();
        String helperName = factory.getDatasourceInfo().getName();
        DatasourceInfo datasourceInfo = EntityConfigUtil.getInstance().getDatasourceInfo(helperName);

        String schemaName = datasourceInfo.getSchemaName();
        // A schema of "jira" gives the prefix "jira.", so the table becomes "jira.OS_HISTORYSTEP";
        // a null, empty or whitespace-only schema gives no prefix.
        if (schemaName != null && !schemaName.trim().isEmpty()) {
            this.schemaPrefix = schemaName + ".";
        } else {
            this.schemaPrefix = "";
        }
    }

    /**
     * Maps the stored show-transitions preference to a visibility decision for the given issue and
     * user.
     */
    @Override
    public boolean showPanel(ShowPanelRequest showPanelRequest) {
        switch (preferencesService.getShowTransitionsTab()) {
            case NEVER:
                return false;
            case ALWAYS:
                return true;
            // The script sees the issue as "issue" and the requesting user as "currentUser", and
            // its result is converted to a boolean.
            case SCRIPTED:
                try {
                    GroovyExpression expression = new GroovyExpression(preferencesService.getShowTransitionsTabScript(), "[Conditional display of the Transitions tab]", scriptManager);
                    expression.addIssueVariable("issue", showPanelRequest.issue());
                    expression.addVariable("currentUser", showPanelRequest.remoteUser());
                return expression.evalAsBoolean();
                } catch (Throwable t) {
                    return true;
                }
        }
        // Reached only for preference values not covered by the three cases, which also show the
        // tab.
        return true;
    }

    /**
     * Builds the tab entries in three passes: change history into status-change actions,
     * workflow-change items into workflow names and entry IDs on those actions, then a merge
     * against OS_HISTORYSTEP rows to name each transition. Pseudo-actions for creation and for the
     * current status are added around the real ones.
     */
    @Override
    public List<IssueAction> getActions(GetActionsRequest getActionsRequest) {
        try {
            List<IssueAction> actions = new ArrayList<>();
            JiraServiceContextImpl context = new JiraServiceContextImpl(getActionsRequest.remoteUser(), new SimpleErrorCollection());

            ResourceBundle resourceBundle = context.getI18nBean().getResourceBundle();
            Issue issue = getActionsRequest.issue();
            // Start of the interval measured for the first status change; it moves forward only on
            // real status changes, so each duration is the time spent in the previous status.
            Timestamp startTime = issue.getCreated();
            // Index of the first action not yet assigned a workflow; actions before it already
            // took their workflow from an earlier workflow-change item.
            int lastWorkflowChange = 0;

            // Get different workflow IDs for this issue
            Set<String> workflowEntryIDs = new HashSet<>();

            // Only histories visible to the requesting user are read, and they are processed in
            // the order returned, which sets both the action order and the durations.
            List<ChangeHistory> allChangeHistories = changeHistoryManager.getChangeHistoriesForUser(issue, getActionsRequest.remoteUser());
            for (ChangeHistory changeHistory : allChangeHistories) {
                for (GenericValue changeItem : changeHistory.getChangeItems()) {
                    // Is this a status change?
                    if (changeItem.getString("fieldtype").equals("jira") && changeItem.getString("field").equals("status")) {
                        // A null status ID in the change item gives a null status here, as does a
                        // lookup that finds no status; both cases are replaced below with a
                        // placeholder.
                        com.atlassian.jira.issue.status.Status oldStatus =
                                changeItem.getString("oldvalue") == null ? null : statusManager.getStatus(changeItem.getString("oldvalue"));
                        com.atlassian.jira.issue.status.Status newStatus =
                                changeItem.getString("newvalue") == null ? null : statusManager.getStatus(changeItem.getString("newvalue"));


                        // Placeholder status built from the change item when the status is unknown
                        if (oldStatus == null) {
                            // Only getId and getName return data, taken from the change item's old
                            // value and old string; every other accessor returns null, and
                            // compareTo treats all placeholders as equal.
                            oldStatus = new com.atlassian.jira.issue.status.Status() {
                                public StatusCategory getStatusCategory() {
                                    return null;
                                }

                                @Override
                                public SimpleStatus getSimpleStatus() {
                                    return null;
                                }

                                public SimpleStatus getSimpleStatus(I18nHelper i18nHelper) {
                                    return null;
                                }

                                public String getCompleteIconUrl() {
                                    return null;
                                }

                                public String getIconUrl() {
                                    return null;
                                }

                                @Override
                                public String getId() {
                                    return changeItem.getString("oldvalue");
                                }

                                @Override
                                public String getName() {
                                    return changeItem.getString("oldstring");
                                }

                                public String getDescription() {
                                    return null;
                                }

                                public Long getSequence() {
                                    return null;
                                }

                                public String getIconUrlHtml() {
                                    return null;
                                }

                                @Override
                                public String getNameTranslation() {
                                    return null;
                                }

                                public String getDescTranslation() {
                                    return null;
                                }

                                public String getNameTranslation(String locale) {
                                    return null;
                                }

                                public String getDescTranslation(String locale) {
                                    return null;
                                }

                                public String getNameTranslation(I18nHelper i18n) {
                                    return null;
                                }

                                public String getDescTranslation(I18nHelper i18n) {
                                    return null;
                                }

                                public int compareTo(Object o) {
                                    return 0;
                                }
                            };
                        }
                        // Same placeholder approach for the target status, using the change item's
                        // new value and new string.
                        if (newStatus == null) {
                            newStatus = new com.atlassian.jira.issue.status.Status() {
                                public StatusCategory getStatusCategory() {
                                    return null;
                                }

                                @Override
                                public SimpleStatus getSimpleStatus() {
                                    return null;
                                }

                                public SimpleStatus getSimpleStatus(I18nHelper i18nHelper) {
                                    return null;
                                }

                                public String getCompleteIconUrl() {
                                    return null;
                                }

                                public String getIconUrl() {
                                    return null;
                                }

                                @Override
                                public String getId() {
                                    return changeItem.getString("newvalue");
                                }

                                @Override
                                public String getName() {
                                    return changeItem.getString("newstring");
                                }

                                public String getDescription() {
                                    return null;
                                }

                                public Long getSequence() {
                                    return null;
                                }

                                public String getIconUrlHtml() {
                                    return null;
                                }

                                @Override
                                public String getNameTranslation() {
                                    return null;
                                }

                                public String getDescTranslation() {
                                    return null;
                                }

                                public String getNameTranslation(String locale) {
                                    return null;
                                }

                                public String getDescTranslation(String locale) {
                                    return null;
                                }

                                public String getNameTranslation(I18nHelper i18n) {
                                    return null;
                                }

                                public String getDescTranslation(I18nHelper i18n) {
                                    return null;
                                }

                                public int compareTo(Object o) {
                                    return 0;
                                }
                            };
                        }

                        // On the first status change, a creation entry is inserted at index 0 with
                        // no old status; its new status is the first change's old status, so the
                        // list starts from the status the issue was created in.
                        if (actions.isEmpty()) {
                            // Insert and fill in a pseudo-transition for the creation of the issue
                            TransitionIssueAction transitionIssueAction = new TransitionIssueAction(Long.valueOf(0), null, oldStatus,
                                    issue.getCreator(), issue.getCreated(),
                                    null, descriptor, dateTimeFormatterFactory.formatter().forLoggedInUser(), userFormatManager, resourceBundle, i18nHelper);
                            // The creation entry gets transition ID 1 and the localized "create"
                            // word directly, since no history row is matched for it.
                            transitionIssueAction.setTransitionId(Long.valueOf(1));
                            transitionIssueAction.setTransitionName(i18nHelper.getText("common.words.create"));
                            actions.add(transitionIssueAction);
                        }

                        // When the old and new status IDs are equal, the entry gets no duration
                        // and startTime is not moved, so the next real change measures from the
                        // last real one. For example, changes at 60000 ms and 90000 ms after
                        // creation with the first one unchanged give the second a duration of
                        // 90000 ms.
                        if (changeItem.getString("oldvalue") != null && changeItem.getString("oldvalue").equals(changeItem.getString("newvalue"))) {
                            actions.add(new TransitionIssueAction(changeHistory.getId(), oldStatus, newStatus,
                                    changeHistory.getAuthorObject(), changeHistory.getTimePerformed(),
                                    null, descriptor, dateTimeFormatterFactory.formatter().forLoggedInUser(), userFormatManager, resourceBundle, i18nHelper));
                        } else {
                            // Duration is the change time minus startTime; with creation at 0 and
                            // a change at 60000 ms the duration is 60000 ms, and startTime becomes
                            // 60000.
                            actions.add(new TransitionIssueAction(changeHistory.getId(), oldStatus, newStatus,
                                    changeHistory.getAuthorObject(), changeHistory.getTimePerformed(),
                                    changeHistory.getTimePerformed().getTime() - startTime.getTime(), descriptor, dateTimeFormatterFactory.formatter().forLoggedInUser(), userFormatManager, resourceBundle, i18nHelper));
                            startTime = changeHistory.getTimePerformed();
                        }
                    }
                    // Workflow change?
                    else if (changeItem.getString("fieldtype").equals("jira") && changeItem.getString("field").toLowerCase().equals("workflow")) {
                        // A workflow change closes the block of actions recorded since the
                        // previous one: those actions ran under the old workflow, so they take its
                        // name and entry ID.
                        for (int i = lastWorkflowChange; i < actions.size(); i++) {
                            TransitionIssueAction transitionIssueAction = (TransitionIssueAction) actions.get(i);

                            transitionIssueAction.setWorkflowName(changeItem.getString("oldstring"));

                            // A non-null old value must parse as a long, or the parse exception
                            // reaches the outer handler and is rethrown. Each entry ID collected
                            // here is later used to select history rows.
                            String workflowEntryId = changeItem.getString("oldvalue");
                            if (workflowEntryId != null) {
                                transitionIssueAction.setWorkflowEntryId(Long.parseLong(workflowEntryId));
                                workflowEntryIDs.add(workflowEntryId);
                            }
                        }
                        // Later actions belong to the next workflow, set either by another
                        // workflow change or by the current-workflow pass after the loop.
                        lastWorkflowChange = actions.size();
                    }
                }
            }
            // Add current workflow
            for (int i = lastWorkflowChange; i < actions.size(); i++) {
                // Actions after the last workflow change belong to the issue's current workflow
                // and its current workflow entry ID.
                TransitionIssueAction transitionIssueAction = (TransitionIssueAction) actions.get(i);
                transitionIssueAction.setWorkflowName(workflowManager.getWorkflow(issue).getName());
                transitionIssueAction.setWorkflowEntryId(issue.getWorkflowId());
                workflowEntryIDs.add(issue.getWorkflowId().toString());
            }

            // Log status history
            StringBuilder sb = new StringBuilder();
            // Debug text collected here is written to the log only once, after the status history
            // has been appended.
            sb.append("Transitions:\n");

            // Find id of each transition executed
            if (!actions.isEmpty()) {
                // Skipped when the issue has no status changes, because then there is nothing to
                // match against the history rows.
                log.debug("Transitions tab: matching transitions");
                // The processor is closed in the finally block below, whether matching succeeds or
                // fails.
                final ReadOnlySQLProcessor readOnlySQLProcessor = new ReadOnlySQLProcessor(this.databaseConfigurationManager.getDatabaseConfiguration().getDatasourceName());

                try {
                    // Use reflection to call the prepareStatement method
                    Method prepareStatement = readOnlySQLProcessor.getClass().getMethod("prepareStatement", String.class);
                    // The statement is prepared through a reflectively looked-up
                    // prepareStatement(String). Exceptions thrown inside it arrive wrapped in
                    // InvocationTargetException, which the outer handler turns into a
                    // RuntimeException. Rows come from all collected workflow entries, without
                    // action 0, oldest finish_date first, so they can be walked in step with the
                    // time-ordered actions.
                    prepareStatement.invoke(readOnlySQLProcessor,
                        "SELECT action_id,step_id,caller,start_date,finish_date FROM " + schemaPrefix + "OS_HISTORYSTEP workflow " +
                            " WHERE entry_id in (" + String.join(",", workflowEntryIDs) + ")" + 
                            " and action_id != 0 ORDER BY finish_date ASC"
                    );
                    readOnlySQLProcessor.executeQuery();
                    ResultSet rs = readOnlySQLProcessor.getResultSet();
                    // Actions and rows are walked together like a merge. An action is skipped when
                    // it cannot match or is too early; a row is skipped when it is too old or
                    // belongs to another step. Both advance only on a match.
                    Iterator<IssueAction> actionIssueIterator = actions.iterator();
                    // The first element is always the creation pseudo-action, since the list only
                    // becomes non-empty through that insertion.
                    TransitionIssueAction currentAction = (TransitionIssueAction) actionIssueIterator.next();
                    boolean hasRow = rs.next();
                    while (hasRow) {
                        long actionId = rs.getLong(1);
                        long fromStepId = rs.getLong(2);
                        String userKey = rs.getString(3);
                        Timestamp startDate = rs.getTimestamp(4);
                        Timestamp endDate = rs.getTimestamp(5);

                        sb.append("Action ID=" + actionId + ", fromStepId=" + fromStepId + ", user=" + userKey + ", startDate=" + startDate + ", endDate=" + endDate + "\n");

                        log.debug("Current historystep: actionId=" + actionId + ", fromStepId=" + fromStepId + ", user=" + userKey + ", startDate=" + startDate + ", endDate=" + endDate + "\n");
                        log.debug("Current Action: ID=" + currentAction.getWorkflowEntryId() + ", fromStatus=" + currentAction.getOldStatus() + ", toStatus=" + currentAction.getNewStatus() + ", when=" + currentAction.getTimePerformed());

                        // Entries without an old status, such as the creation entry, cannot be
                        // tied to a step. The same row is then compared again with the next
                        // action.
                        if (currentAction.getOldStatus() == null) {
                            log.debug("Current Action has no old status. Skipping Action.");
                            if (actionIssueIterator.hasNext()) {
                                currentAction = (TransitionIssueAction) actionIssueIterator.next();
                                continue;
                            }
                            break;
                        }

                        // An action counts as matching a row when its time lies between 1500 ms
                        // before and 30000 ms after the row's finish date. For example, with
                        // finish at 4000 ms an action at 5000 ms matches, one at 1000 ms is below
                        // 2500 and skipped, and one at 40000 ms is above 34000, so the row is
                        // skipped instead.
                        int timePrecision = 1500; // ms
                        if (currentAction.getTimePerformed().getTime() < endDate.getTime() - timePrecision) {
                            // Current action before current historystep date
                            log.debug("Current Action < historystep. Skipping Action.");
                            if (actionIssueIterator.hasNext()) {
                                currentAction = (TransitionIssueAction) actionIssueIterator.next();
                                continue;
                            }
                            break;
                        }
                        else if (currentAction.getTimePerformed().getTime() > endDate.getTime() + 30000) {
                            // Current action is more than 30 seconds after current historystep
                            log.debug("Current history entry > transition. Skipping historystep.");
                            hasRow = rs.next();
                            continue;
                        }

                        // The workflow is looked up by the name recorded on the action, which may
                        // be an earlier workflow of the issue.
                        JiraWorkflow currentWorkflow = workflowManager.getWorkflow(currentAction.getWorkflowName());

                        // The action keeps an error message for display and is passed over; the
                        // same row is tried against the next action.
                        if (currentWorkflow == null) {
                            // Workflow got deleted
                            log.debug("Current Action's workflow is missing. Skipping Action.");
                            currentAction.setError("The workflow that applied to this issue at the time of the transition has since been deleted");
                            if (actionIssueIterator.hasNext()) {
                                currentAction = (TransitionIssueAction) actionIssueIterator.next();
                                continue;
                            }
                            break;
                        }

                        // The step of the workflow linked to the action's old status must equal
                        // the row's from-step for the two to match.
                        StepDescriptor currentStepDescriptor = currentWorkflow.getLinkedStep(currentAction.getOldStatus());
                        if (currentStepDescriptor == null) {
                            // Status cannot be found in workflow
                            log.debug("Current Action's fromStatus not found in workflow. Skipping historystep");
                            currentAction.setError("Status '" + currentAction.getOldStatus().getName() + "' not found in workflow '" + currentWorkflow.getName() + "'");
                            if (actionIssueIterator.hasNext()) {
                                currentAction = (TransitionIssueAction) actionIssueIterator.next();
                                continue;
                            }
                            break;
                        }

                        // A step mismatch drops the row rather than the action, because a later
                        // row near the same time may belong to this action.
                        if (currentStepDescriptor.getId() != fromStepId) {
                            // Not the right step
                            log.debug("Current Action's matching step != historystep's fromStepId. Skipping historystep");
                            hasRow = rs.next();
                            continue;
                        }

                        // Found it!
                        log.debug("Found matching Action and historystep");

                        // The row's action ID is searched among all actions of the workflow; the
                        // first descriptor with that ID supplies the name and ID.
                        for (ActionDescriptor actionDescriptor : currentWorkflow.getAllActions()) {
                            if (actionId == actionDescriptor.getId()) {
                                currentAction.setTransitionName(actionDescriptor.getName());
                                currentAction.setTransitionId(Long.valueOf(actionId));
                                break;
                            }
                        }

                        // A null ID at this point means the row named a transition the workflow no
                        // longer has, so an error is attached instead.
                        if (currentAction.getTransitionId() != null) {
                            log.debug("Setting Action transition name to " + currentAction.getTransitionName());
                        } else {
                            log.debug("Could not find matching transition in workflow");
                            currentAction.setError("Could not find transition in workflow. It might have been deleted.");
                        }

                        // After a match both sides advance; when the matched action is the last
                        // one, the walk ends without reading further rows.
                        if (actionIssueIterator.hasNext()) {
                            currentAction = (TransitionIssueAction) actionIssueIterator.next();
                            hasRow = rs.next();
                        }
                        else {
                            break;
                        }
                    }
                } catch (GenericEntityException | SQLException e) {
                    // Database failures are only logged: the entries are still returned, and those
                    // matched before the failure keep their names.
                    log.error(e.getMessage(), e);
                } finally {
                    // Closing may fail on its own; that failure is logged and does not replace the
                    // result.
                    try {
                        readOnlySQLProcessor.close();
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
            // Reached only when no status change was found, so the issue is shown as created
            // straight into its current status.
            if (actions.isEmpty()) {
                // Insert and fill in a pseudo-transition for the creation of the issue
                TransitionIssueAction transitionIssueAction = new TransitionIssueAction(Long.valueOf(0), null, issue.getStatus(),
                        issue.getCreator(), issue.getCreated(),
                        null, descriptor, dateTimeFormatterFactory.formatter().forLoggedInUser(), userFormatManager, resourceBundle, i18nHelper);
                transitionIssueAction.setTransitionId(Long.valueOf(1));
                transitionIssueAction.setTransitionName(i18nHelper.getText("common.words.create"));
                actions.add(transitionIssueAction);
            }
            // Written only to the debug log; the tab content comes from the actions themselves.
            sb.append("\nStatus history:\n");
            for (IssueAction action : actions) {
                TransitionIssueAction transitionIssueAction = (TransitionIssueAction) action;
                sb.append("oldStatus=" + (transitionIssueAction.getOldStatus() != null ? transitionIssueAction.getOldStatus().getName() : "none") + ", ");
                sb.append("newStatus=" + (transitionIssueAction.getNewStatus() != null ? transitionIssueAction.getNewStatus().getName() : "none") + ", ");
                sb.append("date=" + transitionIssueAction.getTimePerformed() + ", ");
                sb.append("workflow=" + transitionIssueAction.getWorkflowName() + ", ");
                sb.append("transition=" + transitionIssueAction.getTransitionName() + "(" + transitionIssueAction.getTransitionId() + ")\n");
            }
            log.debug(sb.toString());

            // Insert and fill in a pseudo-transition for the ticket's current status
            TransitionIssueAction lastAction = (TransitionIssueAction) actions.get(actions.size() - 1);
            // The closing entry has ID -1, the last entry's new status as its old status, and no
            // author or time. Its duration runs up to now: a last change an hour ago gives 3600000
            // ms.
            actions.add(new TransitionIssueAction(-1L, lastAction.getNewStatus(), null,
                    null, null,
                    new Date().getTime() - lastAction.getTimePerformed().getTime(), descriptor, dateTimeFormatterFactory.formatter().forLoggedInUser(), userFormatManager, resourceBundle, i18nHelper));

            // Always the final element of the returned list, after the current-status entry.
            actions.add(new PoweredByJMWEAction(descriptor));

            return actions;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Covers a missing or inaccessible prepareStatement method and any exception raised
            // inside it.
            throw new RuntimeException(e);
        } catch (Throwable t) {
            // Every other failure, including a non-numeric workflow entry ID, is logged here and
            // rethrown unchanged.
            log.error("Error while getting issue transition history", t);
            throw t;
        }
    }
}
