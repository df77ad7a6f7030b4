/*
 * Picks a new assignee for the issue in a workflow transition and, when that user differs from the
 * current or pending assignee, sets the assignee and optionally writes and records the change.
 * executeFunction first runs a chain of skip rules: conditional execution, an earlier assignment
 * flagged in transientVars, the web form's assignee choice, a change already made in the
 * transition, and role membership. It then asks getPotentialAssignees for candidates according to
 * the configured assignment type. When several candidates remain, getAssigneeFromCollection
 * narrows them to one user. Round robin keeps its rotation as a JSON array of user keys in a
 * project entity property, which every run in the same project reads and rewrites.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyOptions;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.models.ExecutionLocation;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;

import webwork.action.ActionContext;

/**
 * Settings come from the args map as strings; assignmentType, assignmentBehavior and
 * throwIfNoMatch are called with equals or switched on directly, so a run that reaches those steps
 * needs them present, as does multipleUserBehavior when two or more candidates are found.
 */
public class AssignIssueFunction extends AbstractPreserveChangesPostFunction implements FunctionProvider {
    private final ProjectManager projectManager;
    private final CommentManager commentManager;
    private final ProjectComponentManager componentManager;
    private final ProjectRoleManager roleManager;
    private final ChangeHistoryManager changeHistoryManager;
    private final FieldValueService fieldValueService;
    private final UserSearchService userSearchService;
    private final SearchService searchService;
    private final PermissionManager permissionManager;
    /**
     * Holds the round-robin rotation on the project under the key jmwe_roundrobin_assignees; every
     * read and write here passes skipPermissionChecks, so the caller's own project rights do not
     * matter.
     */
    private final EntityPropertyService<Project> entityPropertyService;

    protected AssignIssueFunction(PluginLicenseManager licenseManager, IssueUpdater issueUpdater, IssueManager issueManager, BuildUtilsInfo buildUtilsInfo, IssueIndexManager indexManager, WorkflowUtils workflowUtils, PreferencesService preferencesService, ScriptManager scriptManager, LogManagerFactory logManagerFactory, ExecutionLogsService executionLogsService, ProjectManager projectManager, CommentManager commentManager, ProjectComponentManager componentManager, ProjectRoleManager roleManager, ChangeHistoryManager changeHistoryManager, FieldValueService fieldValueService, UserSearchService userSearchService, SearchService searchService, PermissionManager permissionManager, EntityPropertyService<Project> entityPropertyService) {
        super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils, executionLogsService, preferencesService, scriptManager, logManagerFactory);
        this.projectManager = projectManager;
        this.commentManager = commentManager;
        this.componentManager = componentManager;
        this.roleManager = roleManager;
        this.changeHistoryManager = changeHistoryManager;
        this.fieldValueService = fieldValueService;
        this.userSearchService = userSearchService;
        this.searchService = searchService;
        this.permissionManager = permissionManager;
        this.entityPropertyService = entityPropertyService;
    }

    /**
     * Returns without touching the issue when any skip rule applies. Throws
     * IllegalArgumentException when no candidate is found and throwIfNoMatch is yes, or when the
     * chosen user lacks the assignable-user permission in the issue's project.
     */
    @Override
    public void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, MyIssueChangeHolder issueChangeHolder) {
        String assignmentType = args.get("assignmentType");
        MutableIssue issue = getIssue(transientVars);
        String assignmentBehavior = args.get("assignmentBehavior");
        String multipleUserBehavior = args.get("multipleUserBehavior");
        // The stored issue is looked up again by key, so currentAssignee is the persisted assignee
        // rather than any value set earlier in this transition; an issue not found by key gives an
        // empty value.
        Optional<ApplicationUser> currentAssignee = Optional.ofNullable(ComponentAccessor.getIssueManager().getIssueByCurrentKey(issue.getKey())).map(Issue::getAssignee);
        Optional<ApplicationUser> currentOrNewAssignee;
        // A new assignee already put into the modified fields earlier in the transition takes
        // precedence over the persisted one. Both values are taken before the skip checks, so the
        // ifRoleMember test and the final key comparison see the pending value.
        if (issue.getModifiedFields().containsKey("assignee")) {
            ModifiedValue<ApplicationUser> modifiedApplicationUser = issue.getModifiedFields().get("assignee");
            currentOrNewAssignee = Optional.ofNullable(modifiedApplicationUser).map(ModifiedValue::getNewValue);
        } else {
            currentOrNewAssignee = currentAssignee;
        }
        if (!checkConditionalExecution(transientVars, args, ps)) {
            return;
        }
        // Any earlier run of this function in the same transition that reached the assignment step
        // has put jmweIssueAssigned into transientVars, so a later instance set to
        // skipIfAlreadyAssigned stops here.
        if (Objects.equals(args.get("skipIfAlreadyAssigned"), "yes") && transientVars.containsKey("jmweIssueAssigned")) {
            logManager.warn("Skipping execution because an assignment was done by a previous JWME Assign issue post-function in this transition");
            return;
        }
        // A non-empty parameter map is taken as a transition submitted from a form; an automated
        // transition leaves it null or empty.
        Map<String, String[]> transitionParameters = ActionContext.getParameters();
        boolean isWebTransition = transitionParameters != null && !transitionParameters.isEmpty();
        // automaticSelected is true only when the first value of the assignee request parameter
        // equals the string -1; a missing parameter gives false.
        final boolean automaticSelected = Optional.ofNullable(transitionParameters).flatMap(x -> Optional.ofNullable(x.get("assignee"))).map(x -> x[0].equals("-1")).orElse(false);
        // With onlyAutomatic, a form transition goes on only when automaticSelected is true, and
        // an automated one only when the issue has no persisted assignee.
        if (isWebTransition && assignmentBehavior.equals("onlyAutomatic") && !automaticSelected) {
            return;
        }
        if (!isWebTransition && assignmentBehavior.equals("onlyAutomatic") && currentAssignee.isPresent()) {
            logManager.warn("Skipping execution: ActionContext is empty or null (automated transition) and there is already an assignee");
            return;
        }
        // preferTransition gives way to an assignee change already made during the transition; a
        // modified entry whose new and old values are equal does not count as a change.
        if (assignmentBehavior.equals("preferTransition")) {
            Map<String, ModifiedValue> modifiedFields = issue.getModifiedFields();
            if (modifiedFields.containsKey("assignee")) {
                ModifiedValue modifiedField = modifiedFields.get("assignee");
                if (!Objects.equals(modifiedField.getNewValue(), modifiedField.getOldValue())) {
                    return;
                }
            }
        }
        // ifRoleMember keeps the current or pending assignee when that user belongs to the
        // configured role in the issue's project; with no assignee at all the assignment goes on.
        // The role arg must parse as a long.
        if (assignmentBehavior.equals("ifRoleMember") && currentOrNewAssignee.isPresent()) {
            ProjectRole selectedRole = roleManager.getProjectRole(Long.parseLong(args.get("role")));
            if (roleManager.isUserInProjectRole(currentOrNewAssignee.get(), selectedRole, issue.getProjectObject())) {
                return;
            }
        }
        Set<ApplicationUser> potentialAssignees = getPotentialAssignees(assignmentType, issue, args, transientVars, ps);
        if (potentialAssignees.isEmpty()) {
            // throwIfNoMatch decides whether an empty candidate set fails the transition or is
            // only logged as a warning.
            if (args.get("throwIfNoMatch").equals("yes")) {
                throw new IllegalArgumentException("The specified criteria returned no potential assignee");
            }
            logManager.warn("Skipping execution: no matching user found");
            return;
        }
        ApplicationUser newAssignee;
        // multipleUserBehavior is consulted only for two or more candidates; a single candidate is
        // used as is.
        if (potentialAssignees.size() > 1) {
            newAssignee = getAssigneeFromCollection(potentialAssignees, multipleUserBehavior, transientVars, args, ps);
        } else {
            newAssignee = potentialAssignees.stream().findFirst().get();
        }
        // Users are compared by key; with no assignee the id is null, which differs from the
        // chosen user's key, so an unassigned issue goes on to assignment.
        String currentAssigneeId = currentOrNewAssignee.map(ApplicationUser::getKey).orElse(null);
        // The flag is set before the comparison, so a run that finds its choice already assigned
        // still counts as an assignment for skipIfAlreadyAssigned in later instances.
        transientVars.put("jmweIssueAssigned", "");
        if (!Objects.equals(currentAssigneeId, newAssignee.getKey())) {
            // The permission check runs only when the assignee actually changes, so keeping the
            // same user is never rejected.
            if (!permissionManager.hasPermission(ProjectPermissions.ASSIGNABLE_USER, issue.getProjectObject(), newAssignee)) {
                throw new IllegalArgumentException(newAssignee + " cannot be set as the assignee: check the project permissions for that user");
            }
            issue.setAssigneeId(newAssignee.getKey());
            // setAssigneeId only changes the in-memory issue; it is written and added to the
            // change history only when shouldUpdateIssueAndGenerateHistory agrees, with the caller
            // user as the author of the change.
            if (shouldUpdateIssueAndGenerateHistory(issue, transientVars, args)) {
                updateIssue(issue, issueChangeHolder.getChangeItems(), getCallerUser(transientVars, args), false, true);
                recordChangesForIssue(getCallerUser(transientVars, args), issue, issueChangeHolder.getChangeItems());
            }
        }
    }

    /**
     * Reduces two or more candidates to one user, and throws on an unknown behavior. Example for
     * alphabetical: display names Bob, Carol and alice compare as Java strings, which is
     * case-sensitive, so Bob is picked, and alice sorts after both.
     */
    private ApplicationUser getAssigneeFromCollection(Set<ApplicationUser> users, String behavior, Map<String, Object> transientVars, Map<String, String> args, PropertySet ps) {
        if (behavior.equals("alphabetical")) {
            return users.stream().min(Comparator.comparing(ApplicationUser::getDisplayName)).get();
        }
        if (behavior.equals("roundRobin")) {
            ApplicationUser callerUser = getCallerUser(transientVars, args);
            Long projectId = getIssue(transientVars).getProjectId();
            return getRoundRobinAssignee(callerUser, projectId, users);
        }
        if (behavior.equals("leastBusy")) {
            ApplicationUser callerUser = getCallerUser(transientVars, args);
            // The open-issue count is computed inside the comparator, so each comparison runs
            // fresh searches; on a tie min keeps the user met first in the set's iteration order.
            return users.stream().min(Comparator.comparing(user -> getIssueCountByUser(callerUser, user))).get();
        }
        if (behavior.equals("random")) {
            // The index is uniform over 0 to size minus one and is applied to an array copy of the
            // set in its iteration order.
            final int i = new Random().nextInt(users.size());
            return users.toArray(new ApplicationUser[0])[i];
        }
        if (behavior.equals("scripted")) {
            // The multipleUsersScript receives the candidates and its result decides the assignee.
            return getAssigneeFromScript(args.get("multipleUsersScript"), transientVars, args, ps, users);
        }
        throw new IllegalArgumentException("Unrecognized multiple user behavior");
    }

    /**
     * Rotation example: stored [a,b,c] with candidates {a,b,c} gives a, and the list becomes
     * [b,c,a]. With candidates {b,d}, d has never been picked, so d is returned and the list
     * becomes [a,b,c,d].
     */
    private ApplicationUser getRoundRobinAssignee(ApplicationUser callerUser, Long projectId, Set<ApplicationUser> users) {
        EntityPropertyService.PropertyResult result = entityPropertyService.getProperty(callerUser, projectId, "jmwe_roundrobin_assignees", new EntityPropertyOptions.Builder().skipPermissionChecks().build());
        EntityProperty entityProperty = FieldValueService.getEntityPropertyOrNull(result);
        // With no stored property, the first candidate in the set's iteration order is chosen and
        // the rotation starts as a one-element list holding that key.
        if (entityProperty == null) {
            ApplicationUser firstUser = users.stream().findFirst().get();
            EntityPropertyService.SetPropertyValidationResult setResult = entityPropertyService.validateSetProperty(callerUser, projectId, new EntityPropertyService.PropertyInput(toPropertyValue(Collections.singleton(firstUser.getKey())), "jmwe_roundrobin_assignees"), new EntityPropertyOptions.Builder().skipPermissionChecks().build());
            entityPropertyService.setProperty(callerUser, setResult);
            return firstUser;
        }
        final Set<String> userKeys = users.stream().map(ApplicationUser::getKey).collect(Collectors.toSet());
        final Deque<String> previousAssignees = userKeysFromProperty(entityProperty.getValue());
        // When every candidate has been picked before, the candidate appearing earliest in the
        // stored list, that is the least recently picked, is chosen and moved to the tail. Keys of
        // users who are no longer candidates stay in place and are skipped.
        if (previousAssignees.containsAll(userKeys)) {
            String first = null;
            for (final String previousAssignee : previousAssignees) {
                if (userKeys.contains(previousAssignee)) {
                    first = previousAssignee;
                    break;
                }
            }
            previousAssignees.removeFirstOccurrence(first);
            previousAssignees.add(first);
            EntityPropertyService.SetPropertyValidationResult setResult = entityPropertyService.validateSetProperty(callerUser, projectId, new EntityPropertyService.PropertyInput(toPropertyValue(previousAssignees), "jmwe_roundrobin_assignees"), new EntityPropertyOptions.Builder().skipPermissionChecks().build());
            entityPropertyService.setProperty(callerUser, setResult);
            String finalFirst = first;
            return users.stream().filter(x -> x.getKey().equals(finalFirst)).findFirst().get();
        }
        // Otherwise one never-picked candidate, first in set iteration order, is chosen and
        // appended; nothing is ever removed, so the stored list grows with each new user.
        userKeys.removeAll(previousAssignees);
        final String firstKey = userKeys.stream().findFirst().get();
        previousAssignees.add(firstKey);
        EntityPropertyService.SetPropertyValidationResult setResult = entityPropertyService.validateSetProperty(callerUser, projectId, new EntityPropertyService.PropertyInput(toPropertyValue(previousAssignees), "jmwe_roundrobin_assignees"), new EntityPropertyOptions.Builder().skipPermissionChecks().build());
        entityPropertyService.setProperty(callerUser, setResult);
        return users.stream().filter(x -> x.getKey().equals(firstKey)).findFirst().get();
    }
    /**
     * Parses the stored JSON array of user keys into a deque in stored order; unreadable content
     * is rethrown unchecked and ends the function.
     */
    private Deque<String> userKeysFromProperty(String usersString) {
        try {
            String[] temp = new ObjectMapper().readValue(usersString, String[].class);
            return new ArrayDeque<>(Arrays.asList(temp));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Writes the keys as a JSON array in the collection's iteration order, which for the deque is
     * the rotation order read back by userKeysFromProperty.
     */
    private String toPropertyValue(Collection<String> users) {
        try {
            return new ObjectMapper().writeValueAsString(users);
        } catch (IOException e) {
                throw new RuntimeException(e);
        }
    }

    /**
     * Counts unresolved issues assigned to the user with a JQL query run as the caller, overriding
     * issue security so hidden issues count too. An invalid query or a search failure is rethrown
     * unchecked.
     */
    private long getIssueCountByUser(ApplicationUser callerUser, ApplicationUser user) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for each quote
        // is not doubled again. Example: jo"e becomes jo\"e inside the quoted value.
        SearchService.ParseResult parseResult = searchService.parseQuery(callerUser, "assignee = \"" + user.getUsername().replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"") + "\" AND resolved IS EMPTY");
        if (parseResult.isValid()) {
            try {
                return searchService.searchCountOverrideSecurity(callerUser, parseResult.getQuery());
            } catch (SearchException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("Could not search for the amount of issues assigned to users");
    }

    /**
     * Single-user sources become a one-element or empty set; userFromField, roleMember and script
     * can yield several users. An unknown type throws.
     */
    private Set<ApplicationUser> getPotentialAssignees(String assignmentType, Issue issue, Map<String, String> args, Map<String, Object> transientVars, PropertySet ps) {
        switch (assignmentType) {
            case "currentUser":
                return unwrapToCollection(Optional.ofNullable(getCallerUser(transientVars, args)));
            case "reporter":
                return unwrapToCollection(getReporter(issue));
            case "projectLead":
                return unwrapToCollection(getProjectLead(issue.getProjectObject()));
            case "projectDefault":
                return unwrapToCollection(getProjectDefaultAssignee(issue.getProjectObject()));
            case "lastCommenter":
                return unwrapToCollection(getLastCommenter(issue));
            case "specificUser":
                return unwrapToCollection(getUser(args.get("user")));
            case "componentLead":
                return unwrapToCollection(getComponentLead(args.get("component")));
            case "userFromField":
                return getUsersFromField(issue, args.get("field"));
            case "lastRoleMember":
                return unwrapToCollection(getLastRoleMember(issue, args.get("role")));
            case "roleMember":
                return getRoleMembers(issue, args.get("role"));
            case "script":
                return getPotentialAssigneesFromScript(args.get("script"), transientVars, args, ps);
        }
        throw new IllegalArgumentException("Unrecognized assignment type " + assignmentType);
    }

    private Optional<ApplicationUser> getReporter(Issue issue) {
        return Optional.ofNullable(issue.getReporter());
    }

    /**
     * Takes the comment with the latest creation time and returns its author; an issue with no
     * comments gives an empty result.
     */
    private Optional<ApplicationUser> getLastCommenter(Issue issue) {
        try {
            return commentManager.getComments(issue).stream().max(Comparator.comparing(Comment::getCreated)).map(Comment::getAuthorApplicationUser);
        } catch (NullPointerException e) {
            // the issue may not have a comments entity yet
            logManager.warn("Trying to assign to the last commenter of an issue which doesn't have a comments entity yet - Returning an empty assignee.");
            return Optional.empty();
        }
    }

    private Optional<ApplicationUser> getProjectLead(Project project) {
        return Optional.ofNullable(project.getProjectLead());
    }

    /**
     * Only assignee types 2 and 3 are handled: 2 gives the project lead, 3 gives no user, a null
     * type gives no user, and any other value throws.
     */
    private Optional<ApplicationUser> getProjectDefaultAssignee(Project project) {
        Long assigneeType = project.getAssigneeType();
        if (assigneeType == null) {
            return Optional.empty();
        }
        if (assigneeType == 2) {
            return Optional.ofNullable(project.getProjectLead());
        } else if (assigneeType == 3) {
            return Optional.empty();
        } else {
            throw new UnsupportedOperationException("Assignee type with id " + assigneeType + " is not supported");
        }
    }

    /**
     * A missing user key is a configuration error and throws; a null from getUserByKey gives an
     * empty result instead.
     */
    private Optional<ApplicationUser> getUser(String userKey) {
        if (userKey == null) {
            throw new IllegalArgumentException("A null user key is not allowed for the specified criteria");
        }
        return Optional.ofNullable(getUserByKey(userKey));
    }

    /**
     * The component arg must be a numeric id; a missing, non-numeric or unknown id throws, while a
     * component without a lead gives an empty result.
     */
    private Optional<ApplicationUser> getComponentLead(String componentKey) {
        if (componentKey == null) {
            throw new IllegalArgumentException("A null component id is not allowed for the specified criteria");
        }
        final long parsedKey;
        try {
            parsedKey = Long.parseLong(componentKey);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The specified component id " + componentKey + " could not be parsed");
        }
        ProjectComponent component = componentManager.getProjectComponent(parsedKey);
        if (component == null) {
            throw new IllegalArgumentException("Specified component does not exist: " + componentKey);
        }
        return Optional.ofNullable(component.getComponentLead());
    }

    /**
     * Null or empty field values give no candidates. For a collection only the first element's
     * type is checked before the whole collection is copied into a set, which also drops
     * duplicates. Any other value type throws.
     */
    private Set<ApplicationUser> getUsersFromField(Issue issue, String fieldKey) {
        Field field = workflowUtils.getFieldFromKey(fieldKey);
        Object value = workflowUtils.getFieldValueFromIssue(issue, field, false);
        if (value == null) {
            return Collections.emptySet();
        }
        if (value instanceof ApplicationUser) {
            return Collections.singleton((ApplicationUser) value);
        }
        if (value instanceof Collection) {
            if (((Collection) value).isEmpty()) {
                return Collections.emptySet();
            }
            if (((Collection) value).stream().findFirst().get() instanceof ApplicationUser) {
                return new HashSet<>((Collection<? extends ApplicationUser>) value);
            }
        }
        throw new IllegalArgumentException("Specified field does not contain elements of type ApplicationUser");
    }

    /**
     * Returns the users among the role's actors in the issue's project; a missing or unknown role
     * throws, and the arg must parse as a long.
     */
    private Set<ApplicationUser> getRoleMembers(Issue issue, String roleKey) {
        if (roleKey == null) {
            throw new IllegalArgumentException("A null role key is not allowed for the specified criteria");
        }
        ProjectRole role = roleManager.getProjectRole(Long.parseLong(roleKey));
        if (role == null) {
            throw new IllegalArgumentException("Specified role does not exist: " + roleKey);
        }
        return roleManager.getProjectRoleActors(role, issue.getProjectObject()).getApplicationUsers();
    }

    /**
     * Scans the issue's assignee changes for the newest one whose target key belongs to a current
     * role member and returns that member. Example: changes to a, then b, then c with role {a,b}
     * give b; no matching change gives an empty result.
     */
    private Optional<ApplicationUser> getLastRoleMember(Issue issue, String roleKey) {
        if (roleKey == null) {
            throw new IllegalArgumentException("A null role key is not allowed for the specified criteria");
        }
        ProjectRole role = roleManager.getProjectRole(Long.parseLong(roleKey));
        if (role == null) {
            throw new IllegalArgumentException("Specified role does not exist: " + roleKey);
        }
        final Set<ApplicationUser> users = roleManager.getProjectRoleActors(role, issue.getProjectObject()).getApplicationUsers();
        final Map<String, ApplicationUser> usersInRole = users.stream().collect(Collectors.toMap(ApplicationUser::getKey, Function.identity()));
        return changeHistoryManager.getChangeItemsForField(issue, "assignee").stream()
                .filter(changeItem -> usersInRole.containsKey(changeItem.getTo()))
                .max(Comparator.comparing(ChangeItemBean::getCreated))
                .flatMap(changeItem -> Optional.ofNullable(usersInRole.get(changeItem.getTo())));
    }

    /**
     * Resolves a project by its current key and throws when the key is null or matches no project.
     */
    private Project getProject(String projectKey) {
        if (projectKey == null) {
            throw new IllegalArgumentException("A null project key is not allowed for the specified criteria");
        }
        Project project = projectManager.getProjectByCurrentKey(projectKey);
        if (project == null) {
            throw new IllegalArgumentException("Specified project does not exist: " + projectKey);
        }
        return project;
    }

    /**
     * The script sees transientVars and the issue; a blank script throws. The log location is
     * pushed just before eval and popped after the result is converted, so log entries from the
     * script carry the location.
     */
    private Set<ApplicationUser> getPotentialAssigneesFromScript(String script, Map<String, Object> transientVars, Map<String, String> args, PropertySet ps) {
        if (script == null || script.trim().isEmpty()) {
            throw new IllegalArgumentException("No script provided");
        }
        GroovyExpression expression = new GroovyExpression(script, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
        expression.addVariable("transientVars", transientVars);
        expression.addIssueVariable("issue", getIssue(transientVars));
        logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Custom user selection script"));
        FieldValueHolder result = fieldValueService.createFieldValueHolderFomGroovyResult(expression.eval(), "assignee");
        logManager.popLocationContext();
        return getApplicationUsersFromGroovyResult(result);
    }

    private ApplicationUser getAssigneeFromScript(String script, Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, Set<ApplicationUser> potentialAssignees) {
        if (script == null || script.trim().isEmpty()) {
            throw new IllegalArgumentException("No script provided");
        }
        GroovyExpression expression = new GroovyExpression(script, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
        expression.addVariable("transientVars", transientVars);
        expression.addIssueVariable("issue", getIssue(transientVars));
        // The candidates are passed as a list copy; the first user resolved from the script's
        // result is used, and nothing checks that this user is one of the candidates. A result
        // that resolves to no user makes get throw.
        expression.addVariable("potentialAssignees", new ArrayList<>(potentialAssignees));
        logManager.pushLocationContext(new ExecutionLocation.GroovyScript("Multiple user selection script"));
        FieldValueHolder result = fieldValueService.createFieldValueHolderFomGroovyResult(expression.eval(), "assignee");
        logManager.popLocationContext();
        return getApplicationUsersFromGroovyResult(result).stream().findFirst().get();
    }

    private Set<ApplicationUser> unwrapToCollection(Optional<ApplicationUser> maybeUser) {
        return maybeUser.map(Collections::singleton).orElse(Collections.emptySet());
    }

    /**
     * The script result is split on commas, and each part is looked up by user search, which may
     * also match email. Parts matching zero or several users are dropped, so only unambiguous
     * matches remain. Example: alice,bob where bob matches two accounts gives only alice.
     */
    private Set<ApplicationUser> getApplicationUsersFromGroovyResult(FieldValueHolder result) {
        UserSearchParams searchParams = UserSearchParams.builder()
                .allowEmptyQuery(false)
                .canMatchEmail(true)
                .build();
        return result.<String>getMultiStringValues(",").stream()
                .map(user -> Utils.findUsers(userSearchService, user, searchParams))
                .filter(results -> results.size() == 1)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }
}
