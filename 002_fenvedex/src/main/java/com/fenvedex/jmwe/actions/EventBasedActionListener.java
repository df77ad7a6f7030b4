/*
 * Listens for Jira issue events and for watcher added and deleted events, matches them against
 * enabled event-based actions read from the action cache, and runs the post functions of each
 * action that matches. Spring's lifecycle callbacks register the bean with the event publisher and
 * unregister it again. On every event a map from event id to enabled actions is rebuilt and then
 * narrowed by scope checks: the ignore-own-changes flag, project, issue type, JQL and Groovy.
 * Issue events that carry a change log are also checked against the configured transition statuses
 * and changed fields. Execution is guarded against re-entry and runaway loops through
 * JMWEExecutionStack, and it passes transient variables from the comment, history and worklog into
 * JMWEBasicWorkflow.
 */
package com.fenvedex.jmwe.actions;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.issue.comment.property.CommentPropertyService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyOptions;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.event.AbstractEvent;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueWatcherAddedEvent;
import com.atlassian.jira.event.issue.IssueWatcherDeletedEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.fenvedex.admin.Constants;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.actions.models.ActionType;
import com.fenvedex.jmwe.actions.models.EventBasedActionModel;
import com.fenvedex.jmwe.actions.services.ActionManager;
import com.fenvedex.jmwe.actions.services.EventBasedActionStorageService;
import com.fenvedex.jmwe.actions.services.PostFunctionService;
import com.fenvedex.workflow.utils.FieldNameMapper;
import com.fenvedex.workflow.utils.FieldValueService;
import com.opensymphony.module.propertyset.PropertySetManager;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class EventBasedActionListener implements InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(EventBasedActionListener.class);

    /**
     * Marks the publisher as a component imported from the Jira host for the Spring scanner, so
     * the listener registers with Jira's own event bus.
     */
    @JiraImport
    private final EventPublisher eventPublisher;
    private final EventBasedActionStorageService eventsActionService;
    private final PostFunctionService postFunctionService;
    private final ScriptManager scriptManager;
    private final SearchService searchService;
    private final ChangeHistoryManager changeHistoryManager;
    private final CustomFieldManager customFieldManager;
    /**
     * Source of the cached action ids and action models that getEventIdToEBAListMap reads on every
     * event.
     */
    private final ActionManager actionManager;
    private final IssueIndexManager issueIndexManager;
    private final StatusManager statusManager;
    private final CommentPropertyService commentPropertyService;
    private final EventTypeManager eventTypeManager;

    @Autowired
    public EventBasedActionListener(EventPublisher eventPublisher, EventBasedActionStorageService eventsActionService,
                                    PostFunctionService postFunctionService, ScriptManager scriptManager,
                                    SearchService searchService, ChangeHistoryManager changeHistoryManager,
                                    CustomFieldManager customFieldManager, ActionManager actionManager,
                                    IssueIndexManager issueIndexManager, StatusManager statusManager,
                                    CommentPropertyService commentPropertyService, EventTypeManager eventTypeManager) {
        this.eventPublisher = eventPublisher;
        this.eventsActionService = eventsActionService;
        this.postFunctionService = postFunctionService;
        this.scriptManager = scriptManager;
        this.searchService = searchService;
        this.changeHistoryManager = changeHistoryManager;
        this.customFieldManager = customFieldManager;
        this.actionManager = actionManager;
        this.issueIndexManager = issueIndexManager;
        this.statusManager = statusManager;
        this.commentPropertyService = commentPropertyService;
        this.eventTypeManager = eventTypeManager;

    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Registration happens only after construction has injected every dependency, so no
        // @EventListener method can run before the fields are set. If this call were removed, none
        // of the handlers below would ever be invoked.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception {
        // Unregistering lets a destroyed bean stop receiving events, so a stale instance does not
        // keep running actions after the context shuts down.
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onIssueEvent(IssueEvent issueEvent) throws WorkflowException {
        log.info("Jira fired an event '{}' with event id '{}' on '{}' issue", eventTypeManager.getEventType(issueEvent.getEventTypeId()).getName(),
                issueEvent.getEventTypeId(), issueEvent.getIssue().getKey());
        // The map is rebuilt from the cache for each event, so enabling, disabling or editing an
        // action takes effect from the next event onward.
        Map<Long, List<EventBasedActionModel>> eventIdToEBAListMap = getEventIdToEBAListMap();
        // The transition and field-change passes need the persisted change group. Events whose
        // change log is absent or has no id skip both passes and reach only the final pass below.
        if (issueEvent.getChangeLog() != null && issueEvent.getChangeLog().getLong("id") != null) {
            List<ChangeItemBean> cibList = changeHistoryManager.getChangeHistoryById(issueEvent.getChangeLog().getLong("id")).getChangeItemBeans();
            /* Check for Status Transition event */
            if (eventIdToEBAListMap.containsKey(Constants.EVENT_ISSUE_TRANSITIONED_ID)) { // current event id in configured actions list?
                // Only the first change item for the status field is used as the transition's
                // source and destination.
                ChangeItemBean statusCib = cibList.stream().filter(sta -> sta.getField().equals("status")).findFirst().orElse(null);

                if (statusCib != null) {
                    // Scope filtering, including JQL and Groovy, runs before the status
                    // comparison, so every scoped action is evaluated even if its statuses later
                    // fail to match.
                    List<EventBasedActionModel> potentialEbaList = getValidScopeEBAActionList(Constants.EVENT_ISSUE_TRANSITIONED_ID, issueEvent, eventIdToEBAListMap);
                    for (EventBasedActionModel eba : potentialEbaList) {
                        // A null source status never matches, even when no source statuses are
                        // configured. A null destination is accepted by an empty destination
                        // configuration. Example: for a transition from "1" to "3", an action with
                        // fromStatuses [1] and empty toStatuses runs.
                        String fromStatus = statusCib.getFrom();
                        String toStatus = statusCib.getTo();
                        // Source and destination status must match the configured ones, an empty configuration matches any status
                        if (fromStatus != null && (eba.getEvent().getFromStatuses() == null || eba.getEvent().getFromStatuses().size() == 0 || eba.getEvent().getFromStatuses().contains(fromStatus)) &&
                                (eba.getEvent().getToStatuses() == null || eba.getEvent().getToStatuses().size() == 0 || eba.getEvent().getToStatuses().contains(toStatus)))
                            executePostFunctions(eba, issueEvent);
                    }
                }
            }

            /* Check for Field Changes */
            if (eventIdToEBAListMap.containsKey(Constants.EVENT_ISSUE_FIELD_UPDATED_ID)) { // current event id in configured actions list?
                // The issue is needed to resolve change-item field names into field ids, which are
                // what the action configuration stores.
                Issue issue = getIssueFromEvent(issueEvent);

                List<EventBasedActionModel> potentialEbaList = getValidScopeEBAActionList(Constants.EVENT_ISSUE_FIELD_UPDATED_ID, issueEvent, eventIdToEBAListMap);
                for (EventBasedActionModel eba : potentialEbaList) {
                    for (ChangeItemBean cib : cibList) {
                        // System fields ("jira") map to a single id. Custom field names can
                        // resolve to several ids, so any overlap with the configured fields counts
                        // as a match.
                        if ((cib.getFieldType().equals("jira") && eba.getEvent().getFields().contains(FieldNameMapper.getFieldId(cib.getField(), issue, customFieldManager)))
                                || (cib.getFieldType().equals("custom") && !Collections.disjoint(eba.getEvent().getFields(), FieldNameMapper.getFieldIds(cib.getField(), issue, customFieldManager)))) {
                            executePostFunctions(eba, issueEvent);
                            // After the first matching change item the loop stops, so an action
                            // runs at most once in this pass even when several of its configured
                            // fields changed together.
                            break;
                        }
                    }
                }
            }
        }

        /*** Check for other EVENT-BASED ACTION types ***/
        List<EventBasedActionModel> potentialEbaList = getValidScopeEBAActionList(issueEvent.getEventTypeId(), issueEvent, eventIdToEBAListMap);
        // Actions configured for the event's own type id run after the scope checks alone, whether
        // or not the event carries a change log.
        for (EventBasedActionModel eba : potentialEbaList) {
            executePostFunctions(eba, issueEvent);
        }
    }

    @EventListener
    public void onWatcherAddedEvent(IssueWatcherAddedEvent event) {
        log.info("Jira fired an event '{}' on '{}' issue", "Issue Watcher Added", event.getIssue().getKey());

        Map<Long, List<EventBasedActionModel>> eventIdToEBAListMap = getEventIdToEBAListMap();
        List<EventBasedActionModel> potentialEbaList = getValidScopeEBAActionList(Constants.EVENT_ISSUE_WATCHER_ADDED_ID, event, eventIdToEBAListMap);
        for (EventBasedActionModel eba : potentialEbaList) {
            executePostFunctions(eba, event);
        }
    }

    @EventListener
    public void onWatcherDeletedEvent(IssueWatcherDeletedEvent event) {
        log.info("Jira fired an event '{}' on '{}' issue", "Issue Watcher Deleted", event.getIssue().getKey());

        Map<Long, List<EventBasedActionModel>> eventIdToEBAListMap = getEventIdToEBAListMap();
        // Like the added-watcher handler, but keyed by the watcher-deleted id.
        List<EventBasedActionModel> potentialEbaList = getValidScopeEBAActionList(Constants.EVENT_ISSUE_WATCHER_DELETED_ID, event, eventIdToEBAListMap);
        for (EventBasedActionModel eba : potentialEbaList) {
            executePostFunctions(eba, event);
        }

    }

    private void executePostFunctions(EventBasedActionModel eba, AbstractEvent issueEvent) {

        // The cast assumes the issue held by the event is mutable, because the workflow run below
        // edits it.
        MutableIssue issue = (MutableIssue) getIssueFromEvent(issueEvent);
        ApplicationUser user = getUserFromEvent(issueEvent);
        boolean isIssueCreatedEvent = false;

        String eventName;
        if (issueEvent instanceof IssueEvent) {
            // Issue-created events are flagged so they get the lower loop threshold and so the
            // workflow is told the issue is newly created.
            isIssueCreatedEvent = ((IssueEvent) issueEvent).getEventTypeId().equals(EventType.ISSUE_CREATED_ID);
            eventName = eventTypeManager.getEventType(((IssueEvent) issueEvent).getEventTypeId()).getName();
        } else if (issueEvent instanceof IssueWatcherAddedEvent) {
            eventName = "Issue watcher added";
        } else if (issueEvent instanceof IssueWatcherDeletedEvent) {
            eventName = "Issue watcher deleted";
        } else {
            // Only the three event types handled above are supported. Any other type fails here
            // before anything is recorded on the execution stack.
            throw new UnsupportedOperationException();
        }
        String issueKey = issue.getKey();

        // The threshold passed to the too-often check: 10 for issue-created events and 50 for any
        // other event.
        int exeStkLimit = isIssueCreatedEvent ? 10 : 50;

        // Skips the run if this action is already executing on this issue, for example when its
        // own edit fires another event that selects it again.
        boolean actionIsRunning = JMWEExecutionStack.isActionRunning(eba, issueKey);
        if (!actionIsRunning) {
            if (JMWEExecutionStack.isActionRunningTooOften(eba, exeStkLimit)) {
                log.error("You seem to have created an infinite '{}' event loop in EBA '{}' on issue '{}'", eventName, eba.getName(), issueKey);
            } else {
                // The start is pushed before the try block and popped in finally, so a failed run
                // still clears its entry. Without that, later events would see the action as still
                // running on this issue and skip it.
                JMWEExecutionStack.recordActionStart(eba, issueKey);
                log.info("EBA '{}' start recorded for issue '{}'", eba.getName(), issueKey);
                try {
                    JMWEBasicWorkflow basicWorkflow = new JMWEBasicWorkflow(user.getKey());
                    // A raw map of transient variables that the post functions read. The comment
                    // keys are set first, then the history keys, then an optional worklog.
                    Map transientVars = new HashMap();

                    /** Add transient variables **/
                    if (issueEvent instanceof IssueEvent) {
                        addCommentContextToTransVars(((IssueEvent) issueEvent).getComment(), transientVars);
                        addIssueHistoryContextToTransVars((IssueEvent) issueEvent, transientVars); // adds assignee, status history, cib list, etc.
                        /** Add worklog if present **/
                        if (((IssueEvent) issueEvent).getWorklog() != null) {
                            transientVars.put("worklog", ((IssueEvent) issueEvent).getWorklog());
                        }
                    }
                    /** Execute EBA **/
                    try {
                        // Runs inside a transaction against an in-memory OpenSymphony property
                        // set, so no workflow property state outlives this run.
                        basicWorkflow.executePostFunctionsWithTxn(PropertySetManager.getInstance("memory", null), issue,
                                user, eba, transientVars, issueIndexManager, isIssueCreatedEvent);
                    } catch (WorkflowException e) {
                        // ignored
                    }
                } finally {
                    JMWEExecutionStack.recordActionStop();
                    log.info("EBA '{}' stop recorded for issue '{}'", eba.getName(), issueKey);
                }
            }
        } else {
            log.error("You seem to have created an infinite event loop in event-based action {} on issue {}", eba.getName(), issueKey);
        }
    }

    private void addIssueHistoryContextToTransVars(IssueEvent issueEvent, Map transientVars) {
        // fieldChanges is null for events without a change log, and so are the assignee and status
        // entries derived from it below.
        List<ChangeItemBean> cibList = (issueEvent.getChangeLog() != null) ? changeHistoryManager.getChangeHistoryById(issueEvent.getChangeLog().getLong("id")).getChangeItemBeans() : null;
        transientVars.put("fieldChanges", cibList);

        // Set previous assignee (if applicable)
        ChangeItemBean assigneeCib = (cibList != null) ? cibList.stream().filter(assignee -> assignee.getField().equals("assignee")).findFirst().orElse(null) : null;
        // Takes the display string of the previous assignee from the first assignee change item,
        // not the user key.
        transientVars.put("originalAssigneeId", assigneeCib != null ? assigneeCib.getFromString() : null);

        // Set previous status (if applicable)
        ChangeItemBean statusCib = (cibList != null) ? cibList.stream().filter(status -> status.getField().equals("status")).findFirst().orElse(null) : null;
        // Resolves the old status id from the change item into a status object through
        // StatusManager.
        transientVars.put("oldStatus", statusCib != null ? statusManager.getStatus(statusCib.getFrom()) : null);
    }

    private void addCommentContextToTransVars(Comment comment, Map transientVars) {
        /////////Add comment variables to trans vars - filled when the event carries a comment
        transientVars.put("comment", null);
        transientVars.put("roleLevel", null);
        transientVars.put("commentLevel", null);
        if (comment != null) {
            transientVars.put("comment", comment.getBody());
            transientVars.put("roleLevel", comment.getRoleLevelId() != null ? comment.getRoleLevelId() : null);
            transientVars.put("commentLevel", comment.getGroupLevel() != null ? comment.getGroupLevel() : null);

            // Reads the comment's "sd.public.comment" property with no user and with permission
            // checks skipped. The property is added to the variables only when it exists.
            EntityPropertyService.PropertyResult propResult = commentPropertyService.getProperty(null, comment.getId(), "sd.public.comment",
                    new EntityPropertyOptions.Builder().skipPermissionChecks().build()
            );
            EntityProperty entityProperty = FieldValueService.getEntityPropertyOrNull(propResult);
            if (entityProperty != null)
                transientVars.put("commentProperty", entityProperty);
        }

    }


    /**
     * Check whether the configured action is within current scope
     */
    private boolean isValidScope(EventBasedActionModel eba, AbstractEvent event) {
        // The checks run from cheapest to most expensive. JQL and Groovy run only when project and
        // issue type match, and because of the short-circuit || the Groovy expression is skipped
        // whenever JQL fails.
        Issue cIssue = getIssueFromEvent(event);
        Project issueProject = cIssue.getProjectObject();

        if (eba.isIgnoreJMWEChanges()) {
            // With the ignore flag set, events raised while one of this plugin's post functions is
            // running are out of scope, which stops actions from reacting to the plugin's own
            // edits.
            if (JMWEExecutionStack.isPostFunctionRunning())
                return false;
        }
        boolean validProject = doesProjectMatch(eba.getProjects(), issueProject);

        // Issue types are compared by id, and an empty or null list accepts every issue type.
        boolean validIssueType = eba.getIssueTypes() == null || eba.getIssueTypes().size() == 0 || eba.getIssueTypes().contains(Objects.requireNonNull(cIssue.getIssueType()).getId());
        if (validProject && validIssueType) {
            //Lets see if the issue is matching the JQL otherwise no post function should be performed
            if (!doesJQLFilterMatch(event, eba) || !isValidGroovyExpression(event, eba))
                return false;
            return true;
        } else {
            log.debug("Event-based action target project(s) / or issue type(s) {} / {} did not match the current issue project / issue type {} / {}",
                    eba.getProjects(), eba.getIssueTypes(), cIssue.getProjectObject().getKey(), cIssue.getIssueType().getId());
            return false;
        }
    }

    /**
     * Checks whether the EBA's target project(s) match with the event's source issue's project
     */
    private boolean doesProjectMatch(List<String> projects, Project issueProject) {
        // An empty or null project list accepts every project.
        if (projects == null || projects.size() == 0) {
            return true;
        }

        Long issueProjectId = issueProject.getId();
        String issueProjectKey = issueProject.getKey();
        //Split the configured projects into numeric ids and keys
        Map<Boolean, List<String>> projectsMap = projects.stream().collect(Collectors.partitioningBy(p -> p.matches("^\\d+$")));
        //if project ids exist in eba then match with issue project id
        return projectsMap.get(true).stream().anyMatch(p -> Long.parseLong(p) == issueProjectId) ||
                //if project key exist in eba then match with issue project key
                projectsMap.get(false).stream().anyMatch(p -> p.equals(issueProjectKey));

    }

    private boolean doesJQLFilterMatch(AbstractEvent event, EventBasedActionModel eba) {
        Issue issue = getIssueFromEvent(event);
        ApplicationUser user = getUserFromEvent(event);

        if (StringUtils.isNotBlank(eba.getJQL())) {
            // Restricts the search to the event's issue, with the action's JQL in parentheses so
            // that an OR inside it cannot widen the match. Example: "status = Open" on ABC-1
            // becomes "issuekey = ABC-1 AND (status = Open)". The query is parsed and counted as
            // the user taken from the event.
            SearchService.ParseResult parseResult = searchService.parseQuery(user, "issuekey = " + issue.getKey() + " AND (" + eba.getJQL() + ")");
            if (parseResult.isValid()) {
                try {
                    long count = searchService.searchCount(user, parseResult.getQuery());
                    // A count of one means the issue satisfies the filter, and zero means it does
                    // not.
                    return count > 0 ? true : false;
                } catch (SearchException e) {
                    log.error("Error {} thrown while trying to match for the JQL filter {} for an eba action name: {}", e.getMessage(), eba.getJQL(), eba.getName());
                    // When the search itself throws, the filter counts as matched and the action
                    // still runs.
                    return true;
                }
            } else {
                log.error("Invalid JQL filter {} for an eba action name: {}: {}", eba.getJQL(), eba.getName(), parseResult.getErrors().toString());
                // JQL that fails to parse keeps the action from running and logs the parser
                // errors.
                return false;
            }
        } else {
            return true;
        }
    }

    private boolean isValidGroovyExpression(AbstractEvent event, EventBasedActionModel eba) {
        Issue issue = getIssueFromEvent(event);

        if (StringUtils.isNotBlank(eba.getGroovyExpression())) {
            // The error text handed to GroovyExpression names the expression and the action, so a
            // failed evaluation can be traced to its configuration.
            GroovyExpression gExpression = new GroovyExpression(eba.getGroovyExpression(),
                    "Error thrown while trying to validate groovy expression '" + eba.getGroovyExpression()
                            + "' for an eba action name: " + eba.getName(), scriptManager);
            // The issue is bound as the variable "issue", and the script result is read as a
            // boolean decision. A blank expression is treated as true.
            gExpression.addIssueVariable("issue", issue);

            return gExpression.evalAsBoolean();
        } else {
            return true;
        }
    }

    private Map<Long, List<EventBasedActionModel>> getEventIdToEBAListMap() {
        Map<Long, List<EventBasedActionModel>> eventIdToEBAListMap = new HashMap<>();

        // Disabled actions are left out. Enabled ones are grouped by their configured event id, in
        // the order the cache returns the ids.
        for (String actionId : actionManager.getActionIdListFromCache(ActionType.EVENT)) {
            EventBasedActionModel eba = (EventBasedActionModel) actionManager.getActionFromCache(actionId, ActionType.EVENT);

            Long eventId = eba.getEvent().getEventId();

            if (eba.isEnable()) {
                if (eventIdToEBAListMap.containsKey(eventId)) {
                    eventIdToEBAListMap.get(eventId).add(eba);
                } else {
                    List<EventBasedActionModel> ebaList = new ArrayList<>();
                    ebaList.add(eba);
                    eventIdToEBAListMap.put(eventId, ebaList);
                }
            }
        }
        return eventIdToEBAListMap;
    }

    private List<EventBasedActionModel> getValidScopeEBAActionList(Long eventId, AbstractEvent issueEvent, Map<Long, List<EventBasedActionModel>> eventIdToEBAListMap) {
        // An unknown event id yields an empty list. Otherwise every action under that id goes
        // through isValidScope, which can run one search and one script per action.
        return eventIdToEBAListMap.containsKey(eventId) ?
                eventIdToEBAListMap.get(eventId).stream().filter(eba -> isValidScope(eba, issueEvent)).collect(Collectors.toList())
                : Collections.emptyList();
    }

    private Issue getIssueFromEvent(AbstractEvent event) {
        // Resolves the issue for the three supported event types and throws for any other type.
        if (event instanceof IssueEvent) {
            return ((IssueEvent) event).getIssue();
        } else if (event instanceof IssueWatcherAddedEvent) {
            return ((IssueWatcherAddedEvent) event).getIssue();
        } else if (event instanceof IssueWatcherDeletedEvent) {
            return ((IssueWatcherDeletedEvent) event).getIssue();
        }
        throw new UnsupportedOperationException();
    }

    private ApplicationUser getUserFromEvent(AbstractEvent event) {
        // Watcher events expose the acting user through getApplicationUser rather than getUser.
        if (event instanceof IssueEvent) {
            return ((IssueEvent) event).getUser();
        } else if (event instanceof IssueWatcherAddedEvent) {
            return ((IssueWatcherAddedEvent) event).getApplicationUser();
        } else if (event instanceof IssueWatcherDeletedEvent) {
            return ((IssueWatcherDeletedEvent) event).getApplicationUser();
        }
        throw new UnsupportedOperationException();
    }
}
