/*
 * Finds when an issue went through given workflow transitions, including history kept under
 * workflows the issue used before a workflow switch. The text entry point parses one spec per line
 * into TransitionDesc objects. The list entry point rebuilds the issue's workflow periods from its
 * Workflow change history, queries the OS_HISTORYSTEP rows of every workflow entry the issue has
 * had, and matches each row against the specs by action id, or by action name within the workflow
 * active at that time. The creation action is absent from that table, so it is built from the
 * initial workflow: placed first for FIRST and ALL, last for LAST. Mode decides sort order and
 * whether to stop at a match.
 */
package com.fenvedex.workflow.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.database.DatabaseConfigurationManager;
import com.atlassian.jira.issue.DocumentIssueImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.ofbiz.OfBizConnectionFactory;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.config.DatasourceInfo;
import org.ofbiz.core.entity.config.EntityConfigUtil;
import org.ofbiz.core.entity.jdbc.ReadOnlySQLProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * utile si l'issue a changé de workflow
 */
public class TransitionFinder
{
    private final ChangeHistoryManager changeHistoryManager;
    private final WorkflowManager workflowManager;
    private final IssueManager issueManager;
    private final DatabaseConfigurationManager databaseConfigurationManager;
    private final Logger log = LoggerFactory.getLogger(TransitionFinder.class);
    /**
     * Either the datasource schema name followed by a dot or empty, put in front of the table name
     * in the history query.
     */
    private final String schemaPrefix;
    public TransitionFinder(ChangeHistoryManager changeHistoryManager, WorkflowManager workflowManager,IssueManager issueManager)
    {
        this.changeHistoryManager = changeHistoryManager;
        this.workflowManager = workflowManager;
        this.issueManager = issueManager;
        this.databaseConfigurationManager = ComponentAccessor.getComponent(DatabaseConfigurationManager.class);
        final OfBizConnectionFactory factory = new DefaultOfBizConnectionFactory();
        final String HelperName = factory.getDatasourceInfo().getName();
        DatasourceInfo datasourceInfo = EntityConfigUtil.getInstance().getDatasourceInfo(HelperName);
        final String schemaName = datasourceInfo.getSchemaName();
        // A null or whitespace-only schema name leaves the table unqualified.
        if (schemaName != null && !schemaName.trim().isEmpty()) {
            schemaPrefix = schemaName + ".";
        } else {
            schemaPrefix = "";
        }
    }

    /**
     * FIRST and LAST stop at the earliest or latest matching history row; ALL collects one entry
     * per matching row.
     */
    public enum Mode{
        FIRST,LAST,ALL
    }

    /**
     * One matched transition: completion time, caller user key, the name when matched by name
     * (null when matched by number) and the action id.
     */
    public class TransitionInfo{
        public Date when;
        public String userKey;
        public String transitionName;
        public Long transitionId;
        public TransitionInfo(Date when,String userKey,String transitionName,Long transitionId){
            this.when = when; this.transitionId = transitionId; this.userKey = userKey; this.transitionName = transitionName;
        }
    }
    /**
     * One requested transition: an action id or name, optionally limited to the workflow of that
     * name; a null workflow name accepts any workflow.
     */
    public class TransitionDesc{
        public String nameOrId;//! les numeros doivent etre strictement contenus dans nameOrID
        public String workflowName;
        public TransitionDesc(String nameOrId,String workflowName){
            this.nameOrId = nameOrId; this.workflowName = workflowName;
        }
    }

    /**
     * Decides whether a trimmed spec is a plain action id, e.g. "31" but not "31a" or "-1".
     */
    private static final Pattern isNumberRE = Pattern.compile("^\\d+$");
    public List<TransitionInfo> getTransitions(String transitionNamesOrIDs, Issue issue,Mode mode){
            List<TransitionDesc> transitions = new ArrayList<>();
            // Each line is one spec, nameOrId or nameOrId@@workflowName; e.g. "Done@@Dev WF" gives
            // name Done limited to workflow Dev WF, while "21" gives id 21 for any workflow. Text
            // after a second @@ is ignored.
            for(String transitionSpec : transitionNamesOrIDs.split("\r?\n")){
                String[] split = transitionSpec.split("@@");
                String nameOrID = split[0];
                String workflowName = split.length>1 ? split[1] : null;
                transitions.add(new TransitionDesc(nameOrID,workflowName));
            }
            return getTransitions(transitions,issue,mode);
    }
    public List<TransitionInfo> getTransitions(List<TransitionDesc> transitionDescs, Issue issue,Mode mode) {


        List<WorkflowChange> workflowChanges = new ArrayList<>();
        Timestamp startDate = issue.getCreated();//startDate : workflow create
        // Each Workflow change item closes a period: the old workflow name and entry id, valid
        // from the previous change (or creation) up to this change. E.g. created at t0 and
        // switched at t1 gives a period t0..t1 under the old entry id, and the current period then
        // runs from t1 to now.
        for (ChangeItemBean changeItemBean : changeHistoryManager.getChangeItemsForField(issue, "Workflow")) {
            workflowChanges.add(new WorkflowChange(changeItemBean.getFromString(), changeItemBean.getFrom(), startDate, changeItemBean.getCreated()));
            startDate = changeItemBean.getCreated(); //startDate : nextChange
        }
        /**
         * cas special : une issue issue de l'index (DocumentIssueImpl) est rechargee pour obtenir son workflowId
         */
        Long workflowId = null;
        if (!(issue instanceof DocumentIssueImpl)) {
            workflowId = issue.getWorkflowId();
        }else{
            workflowId = issueManager.getIssueObject(issue.getId()).getWorkflowId();
        }
        //end  newDate = now, another changeItemBean is not to appear
        workflowChanges.add(new WorkflowChange(workflowManager.getWorkflow(issue).getName(), workflowId.toString(), startDate, new Date()));

        /**
         * Recuperation de toutes les transitions sur issue
         */
        final String sql =
                "SELECT action_id,caller,finish_date FROM "+schemaPrefix+"OS_HISTORYSTEP workflow "
                        + " WHERE finish_date IS NOT NULL AND action_id != 0 AND entry_id in ("+workflowChanges.stream().map(w -> w.workflowId).collect(Collectors.joining(","))+")"
                        + " ORDER BY finish_date "+(mode==Mode.LAST ? "DESC":"ASC");

        // The query above selects completed steps (finish_date set, action_id not 0) of every
        // workflow entry the issue has had, newest first for LAST so that the first match found is
        // the latest.
        List<TransitionInfo> transitions = new ArrayList<>() ;

        /*
         * attention, l'action de creation n'apparait pas dans l'historique du workflow
         * en mode LAST, elle est traitee apres la requete
         */
        if(mode != Mode.LAST) {
            // The creation spec matches by the id or name of the first initial action of the
            // earliest workflow; a spec workflow name must be blank or equal to that workflow.
            String initialWorkflowName = workflowChanges.get(0).workflowName;
            JiraWorkflow workflow = workflowManager.getWorkflow(initialWorkflowName);
            long createActionId;
            String createActionName;
            if (workflow != null) {
                ActionDescriptor createAction = (ActionDescriptor) workflow.getDescriptor().getInitialActions().get(0);
                createActionId = createAction.getId();
                createActionName = createAction.getName();
            } else {
                // When the earliest workflow can't be loaded, id 1 and the name Create Issue are
                // assumed.
                createActionId = 1;
                createActionName = "Create Issue";
            }
            if (transitionDescs.stream().anyMatch(
                    transitionDesc ->
                            ((isNumberRE.matcher(transitionDesc.nameOrId.trim()).matches() && transitionDesc.nameOrId.trim().equals(Long.toString(createActionId))) ||
                                    transitionDesc.nameOrId.trim().equals(createActionName))
                                    && (StringUtils.isBlank(transitionDesc.workflowName) || transitionDesc.workflowName.equals(initialWorkflowName))
            )) {
                // Added before the history rows so it comes first in ascending order, dated at
                // issue creation.
                transitions
                        .add(new TransitionInfo(issue.getCreated(), issue.getCreator() != null ? issue.getCreator().getKey() : null, createActionName, createActionId));
            }
        }
        // Opened on the datasource named in the database configuration; closed in the finally
        // block.
        ReadOnlySQLProcessor sqlProcessor = new ReadOnlySQLProcessor(databaseConfigurationManager.getDatabaseConfiguration().getDatasourceName());

        try
        {
            // prepareStatement is looked up and invoked by reflection, so a missing method
            // surfaces as NoSuchMethodException, and any failure is rethrown below as
            // IllegalStateException.
            Method prepareStatementMethod = sqlProcessor.getClass().getMethod("prepareStatement", String.class);
            prepareStatementMethod.invoke(sqlProcessor, sql);
            sqlProcessor.executeQuery();
            ResultSet resultSet = sqlProcessor.getResultSet();
            while(resultSet.next()) {
                Long actionId = resultSet.getLong(1);
                String userKey = resultSet.getString(2);
                java.sql.Timestamp endDate = resultSet.getTimestamp(3);
                String currentWorkflowName = null;
                JiraWorkflow currentWorkflow = null;
                // Specs are tried in list order and a row yields at most one entry; the workflow
                // name and workflow for the row are looked up once, on first need.
                for (TransitionDesc transitionDesc : transitionDescs) {
                    // A numeric spec equal to the row's action id matches directly, and the entry
                    // keeps a null name; a workflow-limited spec also needs the row time to fall
                    // in a period of that workflow.
                    if (isNumberRE.matcher(transitionDesc.nameOrId.trim()).matches() && transitionDesc.nameOrId.trim().equals(actionId.toString())) {
                        if (transitionDesc.workflowName != null) {
                            if (currentWorkflowName == null) currentWorkflowName = getCurrentWorkflowName(endDate, workflowChanges);
                            if (!transitionDesc.workflowName.equals(currentWorkflowName)) continue;
                        }
                        transitions.add(new TransitionInfo(endDate, userKey, null, actionId));
                        // FIRST and LAST return at once with the list built so far, which in FIRST
                        // mode may already hold the creation entry; ALL moves on to the next row.
                        if (mode == Mode.FIRST || mode== Mode.LAST) { return transitions; } else break;
                    }
                    // Other specs, including numeric ones that differ from the row id, are matched
                    // by name against the workflow active at the row's finish time.
                    if (currentWorkflowName == null) currentWorkflowName = getCurrentWorkflowName(endDate, workflowChanges);
                    if (transitionDesc.workflowName != null && !transitionDesc.workflowName.equals(currentWorkflowName)) continue;
                    if (currentWorkflow == null && currentWorkflowName != null) currentWorkflow = workflowManager.getWorkflow(currentWorkflowName);
                    // A row outside every period, or in a workflow that can't be loaded, gets no
                    // name match.
                    if (currentWorkflow == null) continue;

                    // The lookup uses nameOrId as given, without trimming.
                    final Collection<ActionDescriptor> actions = currentWorkflow.getActionsByName(transitionDesc.nameOrId);
                    // Several actions can share a name, so the row matches if any of them has the
                    // row's action id.
                    if (actions.stream().anyMatch(actionDescriptor -> actionDescriptor.getId() == actionId)) {
                        transitions.add(new TransitionInfo(endDate, userKey, transitionDesc.nameOrId, actionId));
                        if (mode == Mode.FIRST || mode==Mode.LAST) {
                            return transitions;
                        } else {
                            break;
                        }
                    }
                }
            }

        } catch (GenericEntityException | SQLException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Database and reflection failures reach the caller wrapped as IllegalStateException.
            throw new IllegalStateException(e);
        } finally {
            // A failure to close is only logged, so it never replaces the result or an exception
            // already thrown.
            if(sqlProcessor != null) try { sqlProcessor.close(); } catch (Exception e) { log.error(e.getMessage(), e);}
        }

        /*
         * attention, l'action de creation n'apparait pas dans l'historique du workflow
         * en mode LAST (tri decroissant), elle est ajoutee en dernier
         */
        if(mode == Mode.LAST) {
            // LAST reaches this with an empty list only if no history row matched, since any match
            // returns early; creation is the oldest event, so it comes last.
            String initialWorkflowName = workflowChanges.get(0).workflowName;
            JiraWorkflow workflow = workflowManager.getWorkflow(initialWorkflowName);
            long createActionId;
            String createActionName;
            if (workflow != null) {
                ActionDescriptor createAction = (ActionDescriptor) workflow.getDescriptor().getInitialActions().get(0);
                createActionId = createAction.getId();
                createActionName = createAction.getName();
            } else {
                createActionId = 1;
                createActionName = "Create Issue";
            }
            if (transitionDescs.stream().anyMatch(
                    transitionDesc ->
                            ((isNumberRE.matcher(transitionDesc.nameOrId.trim()).matches() && transitionDesc.nameOrId.trim().equals(Long.toString(createActionId))) ||
                                    transitionDesc.nameOrId.trim().equals(createActionName))
                                    && (StringUtils.isBlank(transitionDesc.workflowName) || transitionDesc.workflowName.equals(initialWorkflowName))
            )) {
                transitions
                        .add(new TransitionInfo(issue.getCreated(), issue.getCreator() != null ? issue.getCreator().getKey() : null, createActionName, createActionId));
            }
        }



        return transitions;

    }
    /**
     * Returns the first period whose bounds strictly enclose endDate; a time exactly at a switch,
     * or outside all periods, gives null. E.g. with a switch at t1, a step finished at t1 matches
     * neither period.
     */
    private String getCurrentWorkflowName(Date endDate,List<WorkflowChange> workflowChanges){
        for(WorkflowChange workflowChange : workflowChanges) if(endDate.after(workflowChange.startDate) && endDate.before(workflowChange.endDate)) return workflowChange.workflowName;
        return null;
    }
    /**
     * One span of the issue under one workflow; workflowId is the workflow entry id used as
     * entry_id in the query.
     */
    private class WorkflowChange {
        String workflowName;
        String workflowId;
        Date startDate;
        Date endDate;
        public WorkflowChange(String workflowName,String workflowId,Date startDate,Date endDate){
            this.workflowName = workflowName; this.workflowId = workflowId; this.startDate = startDate; this.endDate = endDate;
        }
    }
}
