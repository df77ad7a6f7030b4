/*
 * Evaluates a configurable set of user tests for a workflow condition or validator, and converts
 * its settings between the stored descriptor form, the edit form and the view. Stored settings are
 * plain strings under fixed keys. getDescriptorParams builds them from single-element form arrays,
 * getVelocityParamsForView turns them into view values with resolved names, and executeUserTests
 * reads them back to test either the logged-in user or the users held in a chosen field. Each test
 * compares a user against the issue, groups, project roles, usernames, user fields or a Groovy
 * script, and failures come back as messages in an ErrorCollection. getRunAsUser separately
 * resolves the user an action should run as from the same kind of argument map.
 */
package com.fenvedex.jmwe.plugins;

import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.vote.VoteManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.workflow.WorkflowException;
import com.google.common.collect.Lists;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.plugins.functions.Utils;
import com.fenvedex.workflow.utils.FieldValueHolder;
import com.fenvedex.workflow.utils.FieldValueService;
import com.fenvedex.workflow.utils.GenericsUtils;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state; every method works only on its arguments and the collaborators set in
 * the constructor.
 */
public class GenericUserServiceImpl implements GenericUserService {

    private Logger log = LoggerFactory.getLogger(GenericUserServiceImpl.class);
    private final WorkflowUtils workflowUtils;
    private final FieldValueService fieldValueService;
    private final WatcherManager watcherManager;
    private final VoteManager voteManager;
    private final ProjectRoleManager projectRoleManager;
    private final GroupManager groupManager;
    private final ScriptManager scriptManager;
    private final FieldManager fieldManager;
    private final UserManager userManager;
    private final UserSearchService userSearchService;

    /**
     * The watcher and group managers are taken from ComponentAccessor when the object is built
     * rather than passed in, so the component container must already be available at construction;
     * the other eight collaborators come from the parameters.
     */
    public GenericUserServiceImpl(WorkflowUtils workflowUtils, FieldValueService fieldValueService, ProjectRoleManager projectRoleManager, VoteManager voteManager, ScriptManager scriptManager, FieldManager fieldManager, UserManager userManager, UserSearchService userSearchService) {
        this.workflowUtils = workflowUtils;
        this.fieldValueService = fieldValueService;
        this.watcherManager = ComponentAccessor.getWatcherManager();
        this.voteManager = voteManager;
        this.projectRoleManager = projectRoleManager;
        this.groupManager = ComponentAccessor.getGroupManager();
        this.scriptManager = scriptManager;
        this.fieldManager = fieldManager;
        this.userManager = userManager;
        this.userSearchService = userSearchService;
    }

    /**
     * Reads one value from edit-form parameters, where each key maps to a String array. Only an
     * array of exactly one element is accepted. A missing key, a non-array value or an array of
     * any other length (for example two values for the same key) throws IllegalArgumentException,
     * which getDescriptorParams catches to apply its defaults.
     */
    private String extractSingleParam(Map<String, Object> conditionParams, String paramName) {
        if (conditionParams.containsKey(paramName)) {
            Object argument = conditionParams.get(paramName);

            if (argument instanceof String[]) {
                String[] args = (String[]) argument;

                if (args.length == 1) {
                    return args[0];
                } else {
                    throw new IllegalArgumentException("Found " + args.length + " '" + paramName + "' arguments instead of 1.");
                }
            } else {
                throw new IllegalArgumentException("Argument '" + paramName + "' is not a String array.");
            }
        } else {
            throw new IllegalArgumentException("Cannot find expected argument '" + paramName + "' in parameters.");
        }
    }

    /**
     * Returns an ErrorCollection that is empty when the tests pass. Users are selected first, then
     * each one goes through every enabled test in a fixed order: reporter, assignee, watcher,
     * voter, project lead, roles, groups, usernames, user fields, script. In the
     * any-user-condition mode the first passing test drops that user's messages and skips the rest
     * of their tests. In any other mode passing tests add nothing and each failing test adds one
     * message.
     */
    @Override
    public ErrorCollection executeUserTests(Issue issue, Map transientVars, Map args, PropertySet ps) {
        ErrorCollection errors = new SimpleErrorCollection();
        String fromUserType = (String) args.get("fromUserType");
        Field userField = null;
        List<ApplicationUser> selectedUsers = Lists.newArrayList();
        // With no fromUserType the logged-in user is tested; an anonymous caller yields no
        // selected users.
        if (fromUserType == null || "currentUser".equals(fromUserType)) {
            ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            if (loggedInUser != null) {
                selectedUsers.add(loggedInUser);
            }
        } else {
            String userFieldId = (String) args.get("userField");
            try {
                // A lookup failure ends the method at once with a single error keyed "Unable to
                // find the from user field", and no test runs.
                userField = this.workflowUtils.getFieldFromKey(userFieldId);
            } catch (Exception exception) {
                errors.addError("Unable to find the from user field", exception.getMessage());
                return errors;
            }
            Object fieldValue;
            // Calculated custom fields are read through the field's own getValue, every other
            // field through fieldValueService.
            if ((userField instanceof CustomField) && (((CustomField) userField).getCustomFieldType() instanceof CalculatedCFType)) {
                fieldValue = ((CustomField) userField).getValue(issue);
            } else {
                fieldValue = this.fieldValueService.getFieldValueFromIssue(issue, userField, false);
            }
            // Only a single ApplicationUser or a non-empty collection adds users; any other value,
            // including null, leaves the list empty.
            if ((fieldValue instanceof ApplicationUser)) {
                selectedUsers.add((ApplicationUser) fieldValue);
            } else if (((fieldValue instanceof Collection)) && (!((Collection<?>) fieldValue).isEmpty())) {
                selectedUsers.addAll((Collection<ApplicationUser>) fieldValue);
            }
        }
        // Each flag is on only when its argument equals "yes" ignoring case; a missing argument or
        // "no" leaves it off.
        boolean isReporter = "yes".equalsIgnoreCase((String) args.get("isReporter"));
        boolean isAssignee = "yes".equalsIgnoreCase((String) args.get("isAssignee"));
        boolean isWatcher = "yes".equalsIgnoreCase((String) args.get("isWatcher"));
        boolean isVoter = "yes".equalsIgnoreCase((String) args.get("isVoter"));
        boolean isProjectLead = "yes".equalsIgnoreCase((String) args.get("isProjectLead"));
        boolean isUserFieldEmpty = "yes".equalsIgnoreCase((String) args.get("fieldEmpty"));
        boolean reverse = "yes".equalsIgnoreCase((String) args.get("reverse"));
        // The script is stored through Utils.encodeTemplate in getDescriptorParams and decoded
        // here before use.
        String usersConditionScript = Utils.decodeTemplate((String) args.get("usersConditionScript"));
        String mode = (String) args.get("conditionMode");
        String groupsTocheck = (String) args.get("groupsToCheck");
        String usersToCheck = (String) args.get("usersToCheck");
        String userFieldsToCheck = (String) args.get("userFieldsToCheck");
        String rolesToCheck = (String) args.get("rolesToCheck");

        // An empty selection is a failure unless fieldEmpty is yes. With fieldEmpty set and no
        // users, the loop below never runs and the returned collection is empty. The message names
        // the field when one was read, otherwise the current user.
        if ((selectedUsers.isEmpty()) && (!isUserFieldEmpty)) {
            errors.addErrorMessage(userField != null ? "User field " + userField.getName() + " does not contain any user to test against the criteria" : "No current user to test against the criteria");
        }

        // userErrors collects this user's failures and is copied into errors only after all tests.
        // That is what lets a passing test in any-user-condition mode discard earlier failures of
        // the same user. Messages already copied for earlier users stay.
        for (ApplicationUser user : selectedUsers) {
            List<String> userErrors = Lists.newArrayList();
            if (isReporter) {
                boolean userIsReporter = user.equals(issue.getReporter());
                // A test passes when the match result and reverse differ. Example: reverse=yes and
                // the user is not the reporter gives a pass; reverse=yes and the user is the
                // reporter gives the message "is the reporter".
                if (((userIsReporter) && (!reverse)) || ((!userIsReporter) && (reverse))) {
                    // The continue moves on to the next user, so the remaining tests for this user
                    // are not run.
                    if (mode.equalsIgnoreCase("any-user-condition")) {
                        userErrors.clear();
                        continue;
                    }
                } else {
                    // With reverse set, "not " is dropped, so the message states the fact that
                    // made the test fail.
                    String msg = "User '" + user.getUsername() + "' is " + (reverse ? "" : "not ") + "the reporter of the current issue.";
                    log.debug(msg);
                    userErrors.add(msg);
                }
            }
            if (isAssignee) {
                boolean userIsAssignee = user.equals(issue.getAssignee());
                if (((userIsAssignee) && (!reverse)) || ((!userIsAssignee) && (reverse))) {
                    if (mode.equalsIgnoreCase("any-user-condition")) {
                        userErrors.clear();
                        continue;
                    }
                } else {
                    String msg = "User '" + user.getUsername() + "' is " + (reverse ? "" : "not ") + "the assignee of the current issue";
                    log.debug(msg);
                    userErrors.add(msg);
                }
            }
            if (isWatcher) {
                boolean userIsWatcher = this.watcherManager.isWatching(user, issue);
                if (((userIsWatcher) && (!reverse)) || ((!userIsWatcher) && (reverse))) {
                    if (mode.equalsIgnoreCase("any-user-condition")) {
                        userErrors.clear();
                        continue;
                    }
                } else {
                    String msg = "User '" + user.getUsername() + "' is " + (reverse ? "" : "not ") + "one of the watchers of the current issue.";
                    log.debug(msg);
                    userErrors.add(msg);
                }
            }
            if (isVoter) {
                boolean userIsVoter = this.voteManager.hasVoted(user, issue);
                if (((userIsVoter) && (!reverse)) || ((!userIsVoter) && (reverse))) {
                    if (mode.equalsIgnoreCase("any-user-condition")) {
                        userErrors.clear();
                        continue;
                    }
                } else {
                    String msg = "User '" + user.getUsername() + "' is " + (reverse ? "" : "not ") + "one of the voters of the current issue.";
                    log.debug(msg);
                    userErrors.add(msg);
                }
            }
            if (isProjectLead) {
                // Yields false when the issue has no project or the project has no lead, because
                // each map step on a null result gives an empty Optional.
                boolean userIsProjectLead = Optional.of(issue).map(Issue::getProjectObject).map(Project::getProjectLead).map(user::equals).orElse(false);
                if (((userIsProjectLead) && (!reverse)) || ((!userIsProjectLead) && (reverse))) {
                    if (mode.equalsIgnoreCase("any-user-condition")) {
                        userErrors.clear();
                        continue;
                    }
                } else {
                    String msg = "User '" + user.getUsername() + "' is " + (reverse ? "" : "not ") + "the project lead of the current issue.";
                    log.debug(msg);
                    userErrors.add(msg);
                }
            }

            //Begin roles group check

            if (StringUtils.isNotBlank(rolesToCheck)) {
                // rolesToCheck is a comma-separated list of numeric project role IDs, checked in
                // the issue's project. IDs that do not parse or match no role are logged and
                // skipped. The loop stops at the first role holding the user, so roleNames, used
                // only in the failure message, lists every valid role only when none matched.
                // Example: "10002,x,10003" with the user only in 10003 looks up 10002, logs "x" as
                // invalid, then sets memberFlag on 10003.
                boolean memberFlag = false;
                Project project = issue.getProjectObject();
                List<String> roleNames = Lists.newArrayList();
                for (String roleId : rolesToCheck.split(",")) {
                    try {
                        Long roleIdNum = Long.parseLong(roleId);
                        ProjectRole projectRole = this.projectRoleManager.getProjectRole(roleIdNum);
                        if (projectRole == null) {
                            log.warn("No project role with ID: " + roleId);
                        } else {
                            roleNames.add(projectRole.getName());
                            if (projectRoleManager.isUserInProjectRole(user, projectRole, project)) {
                                memberFlag = true;
                                break;
                            }
                        }
                    } catch (NumberFormatException e) {
                        log.warn("Invalid project role ID: " + roleId);
                    }
                }
                if (((memberFlag) && (!reverse)) || ((!memberFlag) && (reverse))) {
                    if (mode.equalsIgnoreCase("any-user-condition")) {
                        userErrors.clear();
                        continue;
                    }
                } else {
                    String msg = "User '" + user.getUsername() + "' is " + (reverse ? "" : "not ") + "a member of any of the required project roles: " + String.join(",", roleNames) + ".";
                    log.debug(msg);
                    userErrors.add(msg);
                }
            }


            if (StringUtils.isNotBlank(groupsTocheck)) {
                boolean memberFlag = false;
                // Group names are fetched once per user and compared as exact strings, so each
                // comma-separated entry must equal a group name character for character, including
                // spaces around commas. Example: "dev,qa" matches a user in group "qa", but "dev,
                // qa" looks for " qa".
                Collection<String> userGroupNames = this.groupManager.getGroupNamesForUser(user);

                for (String groupName : groupsTocheck.split(",")) {
                    if (userGroupNames.contains(groupName)) {
                        memberFlag = true;
                        break;
                    }
                }
                if (((memberFlag) && (!reverse)) || ((!memberFlag) && (reverse))) {
                    if (mode.equalsIgnoreCase("any-user-condition")) {
                        userErrors.clear();
                        continue;
                    }
                } else {

                    String msg = "User '" + user.getUsername() + "' is " + (reverse ? "" : "not ") + "a member of any of the required groups: " + groupsTocheck + ".";
                    log.debug(msg);
                    userErrors.add(msg);
                }
            }

            if (StringUtils.isNotBlank(usersToCheck)) {
                // The username must equal one entry of the comma-separated list exactly. The
                // failure text below is the same whether or not reverse is set.
                boolean isMatchingUser = Arrays.asList(usersToCheck.split(",")).contains(user.getUsername());
                if (((isMatchingUser) && (!reverse)) || ((!isMatchingUser) && (reverse))) {
                    if (mode.equalsIgnoreCase("any-user-condition")) {
                        userErrors.clear();
                        continue;
                    }
                } else {
                    String msg = "User '" + user.getUsername() + "' is not one of these users: " + usersToCheck + ".";
                    log.debug(msg);
                    userErrors.add(msg);
                }
            }

            if (StringUtils.isNotBlank(userFieldsToCheck)) {
                // Each key is resolved into a value holder. The user passes when their username is
                // among that field's values as split on commas, and the search stops at the first
                // field that holds them.
                String[] fieldKeys = userFieldsToCheck.split(",");
                boolean memberFlag = false;
                for (String fieldKey : fieldKeys) {
                    FieldValueHolder val = fieldValueService.createFieldValueHolder(issue, fieldKey, false);
                    if (val.getMultiStringValues(",").contains(user.getUsername())) {
                        memberFlag = true;
                        break;
                    }
                }
                if (((memberFlag) && (!reverse)) || ((!memberFlag) && (reverse))) {
                    if (mode.equalsIgnoreCase("any-user-condition")) {
                        userErrors.clear();
                        continue;
                    }
                } else {
                    String msg = "User '" + user.getUsername() + " is " + (reverse ? "" : "not ") + "in one of the configured user fields";
                    log.debug(msg);
                    userErrors.add(msg);
                }
            }


            // The script runs once per user with user, issue, transientVars and originalIssue
            // bound. originalIssue is null when transientVars has no original issue object. Its
            // boolean result is treated like any other match result, including reverse.
            if (StringUtils.isNoneBlank(new CharSequence[]{usersConditionScript})) {
                GroovyExpression expression = new GroovyExpression(usersConditionScript, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
                expression.addVariable("transientVars", transientVars);
                expression.addVariable("user", user);
                expression.addIssueVariable("issue", issue);
                expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));
                boolean result = expression.evalAsBoolean();

                if (((result) && (!reverse)) || ((!result) && (reverse))) {
                    if (mode.equalsIgnoreCase("any-user-condition")) {
                        userErrors.clear();
                        continue;
                    }
                } else {

                    String msg = "The configured groovy expression is " + (reverse ? "" : "not ") + "true for user " + user.getUsername();
                    log.debug(msg);
                    userErrors.add(msg);
                }
            }
            // Skipped when the user passed every enabled test, or when no test is enabled.
            if (!userErrors.isEmpty()) {
                errors.addErrorMessages(userErrors);
            }
        }
        return errors;
    }

    /**
     * Returns whatever transientVars holds under "originalissueobject", or null when that key is
     * absent.
     */
    private Issue getOriginalIssue(Map transientVars) {
        return (Issue) transientVars.get("originalissueobject");
    }

    /**
     * Copies the stored arguments into a map for the view template. It decodes the script and adds
     * display values: the picker type and name of the tested field, user display names, project
     * role names and user field names. Missing arguments become null entries, and the role and
     * field name lists are added only when their source list is non-empty.
     */
    @Override
    public Map getVelocityParamsForView(Map args) {
        Map<String, String> velocityParams = new HashMap<String, String>();

        velocityParams.put("usersConditionScript", Utils.decodeTemplate((String) args.get("usersConditionScript")));
        velocityParams.put("fromUserType", (String) args.get("fromUserType"));

        String userFieldKey = (String) args.get("userField");
        velocityParams.put("userField", userFieldKey);
        velocityParams.put("selectedFieldType", getUserPickerType(userFieldKey));
        String selectedFieldName = getFieldNameString(userFieldKey);
        // selectedFieldName is left out when there is no field key, since getFieldNameString then
        // returns "".
        if (StringUtils.isNoneBlank(new CharSequence[]{selectedFieldName}))
            velocityParams.put("selectedFieldName", selectedFieldName);


        velocityParams.put("conditionMode", (String) args.get("conditionMode"));
        velocityParams.put("fieldEmpty", (String) args.get("fieldEmpty"));
        velocityParams.put("isReporter", (String) args.get("isReporter"));
        velocityParams.put("isAssignee", (String) args.get("isAssignee"));
        velocityParams.put("isWatcher", (String) args.get("isWatcher"));
        velocityParams.put("isVoter", (String) args.get("isVoter"));
        velocityParams.put("isProjectLead", (String) args.get("isProjectLead"));

        String usersToCheck = (String) args.get("usersToCheck");
        velocityParams.put("usersToCheck", usersToCheck);
        String userDisplayNames = getUserDisplayNames(usersToCheck);
        velocityParams.put("userDisplayNamesToCheck", userDisplayNames);

        String userFieldsToCheck = (String) args.get("userFieldsToCheck");
        velocityParams.put("userFieldsToCheck", userFieldsToCheck);

        String rolesToCheck = (String) args.get("rolesToCheck");
        velocityParams.put("rolesToCheck", rolesToCheck);

        velocityParams.put("groupsToCheck", (String) args.get("groupsToCheck"));

        velocityParams.put("reverse", (String) args.get("reverse"));


        List<String> roleNames = new ArrayList<>();
        // Uses the same parsing as the roles test: unparsable or unknown IDs are logged and left
        // out, so the joined names can hold fewer entries than the ID list. Example: "10002,abc"
        // yields only the name of role 10002.
        if (!StringUtils.isEmpty(rolesToCheck)) {
            for (String roleId : rolesToCheck.split(",")) {
                try {
                    Long roleIdNum = Long.parseLong(roleId);
                    ProjectRole projectRole = this.projectRoleManager.getProjectRole(roleIdNum);
                    if (projectRole != null) {
                        roleNames.add(projectRole.getName());
                    } else {
                        log.error("No project role with ID: " + roleId);
                    }
                } catch (NumberFormatException e) {
                    log.error("Invalid project role ID: " + roleId);
                }
            }
            velocityParams.put("roleMemberNamesToCheck", StringUtils.join(roleNames, ","));

        }

        if (!StringUtils.isEmpty(userFieldsToCheck)) {
            StringBuilder sb = new StringBuilder();
            boolean bFirst = true;
            // Names are joined with ", ". A key whose lookup throws or returns null shows as
            // "Invalid field (key)" in its place, so the text keeps one entry per key.
            for (String fieldKey : userFieldsToCheck.split(",")) {
                if (bFirst) {
                    bFirst = false;
                } else {
                    sb.append(", ");
                }
                Field f = null;
                try {
                    f = this.workflowUtils.getFieldFromKey(fieldKey);
                } catch (Exception e) {
                    f = null;
                }
                if (f == null) {
                    sb.append("Invalid field (" + fieldKey + ")");

                } else {
                    sb.append(f.getName());
                }
            }

            velocityParams.put("userFieldNamesToCheck", sb.toString());

        }

        return velocityParams;
    }

    /**
     * Turns a comma-separated username list into display names joined by ", ", and returns "" for
     * a blank list. When the lookup returns null, getDisplayName throws NullPointerException. That
     * is caught and the raw name is shown followed by an HTML-marked "(Invalid)". Example: "u1,u2"
     * where only u1 resolves gives u1's display name, then "u2<i> (Invalid)</i>".
     */
    private String getUserDisplayNames(String usersToCheck) {
        if (StringUtils.isBlank(usersToCheck))
            return "";

        boolean bFirst = true;
        StringBuilder sb = new StringBuilder();
        for (String userName : usersToCheck.split(",")) {
            if (bFirst)
                bFirst = false;
            else
                sb.append(", ");

            ApplicationUser user = userManager.getUserByNameEvenWhenUnknown(userName);
            try {
                sb.append(user.getDisplayName());
            } catch (NullPointerException npe) {
                sb.append(userName + "<i> (Invalid)</i>");
            }
        }
        return sb.toString();

    }

    /**
     * Returns "" for a blank key, "Invalid field (key)" when the key cannot be resolved, otherwise
     * the field's name.
     */
    private String getFieldNameString(String userFieldKey) {
        String fieldName = "";
        StringBuilder sb = new StringBuilder();
        Field f = null;

        if (StringUtils.isNoneBlank(new CharSequence[]{userFieldKey})) {
            try {
                f = this.workflowUtils.getFieldFromKey(userFieldKey);
            } catch (Exception e) {
                f = null;
            }
            if (f == null) {
                sb.append("Invalid field (" + userFieldKey + ")");

            } else {
                sb.append(f.getName());
            }

            fieldName = sb.toString();
        }
        return fieldName;
    }

    /**
     * Converts edit-form parameters into the stored strings. Each key goes through
     * extractSingleParam, and a missing or malformed value falls back to a default. The flags get
     * "no", while the lists, script and reverse get "". fromUserType, userField and conditionMode
     * are left out of the map, and with fromUserType absent executeUserTests tests the logged-in
     * user.
     */
    @Override
    public Map<String, String> getDescriptorParams(Map velocityParams) {
        Map<String, String> params = new HashMap<String, String>();
        try {
            String val = this.extractSingleParam(velocityParams, "fromUserType");
            params.put("fromUserType", val);
        } catch (IllegalArgumentException e) {
        }
        try {
            String val = this.extractSingleParam(velocityParams, "userField");
            params.put("userField", val);
        } catch (IllegalArgumentException e) {
        }
        try {
            String val = this.extractSingleParam(velocityParams, "conditionMode");
            params.put("conditionMode", val);
        } catch (IllegalArgumentException e) {
        }
        try {
            String val = this.extractSingleParam(velocityParams, "fieldEmpty");
            params.put("fieldEmpty", val);
        } catch (IllegalArgumentException e) {
            params.put("fieldEmpty", "no");
        }
        try {
            String val = this.extractSingleParam(velocityParams, "isReporter");
            params.put("isReporter", val);
        } catch (IllegalArgumentException e) {
            params.put("isReporter", "no");
        }
        try {
            String val = this.extractSingleParam(velocityParams, "isAssignee");
            params.put("isAssignee", val);
        } catch (IllegalArgumentException e) {
            params.put("isAssignee", "no");
        }
        try {
            String val = this.extractSingleParam(velocityParams, "isWatcher");
            params.put("isWatcher", val);
        } catch (IllegalArgumentException e) {
            params.put("isWatcher", "no");
        }
        try {
            String val = this.extractSingleParam(velocityParams, "isVoter");
            params.put("isVoter", val);
        } catch (IllegalArgumentException e) {
            params.put("isVoter", "no");
        }
        try {
            String val = this.extractSingleParam(velocityParams, "isProjectLead");
            params.put("isProjectLead", val);
        } catch (IllegalArgumentException e) {
            params.put("isProjectLead", "no");
        }
        try {
            String val = this.extractSingleParam(velocityParams, "usersToCheck");
            params.put("usersToCheck", val);
        } catch (IllegalArgumentException e) {
            params.put("usersToCheck", "");
        }

        try {
            String val = this.extractSingleParam(velocityParams, "userFieldsToCheck");
            params.put("userFieldsToCheck", val);
        } catch (IllegalArgumentException e) {
            params.put("userFieldsToCheck", "");
        }

        try {
            // The script is the only value encoded before storing; executeUserTests and
            // getVelocityParamsForView decode it.
            String val = Utils.encodeTemplate(this.extractSingleParam(velocityParams, "usersConditionScript"));
            params.put("usersConditionScript", val);
        } catch (IllegalArgumentException e) {
            params.put("usersConditionScript", "");
        }

        try {
            String val = this.extractSingleParam(velocityParams, "groupsToCheck");
            params.put("groupsToCheck", val);
        } catch (IllegalArgumentException e) {
            params.put("groupsToCheck", "");
        }

        try {
            String val = this.extractSingleParam(velocityParams, "rolesToCheck");
            params.put("rolesToCheck", val);
        } catch (IllegalArgumentException e) {
            params.put("rolesToCheck", "");
        }

        try {
            String val = this.extractSingleParam(velocityParams, "reverse");
            params.put("reverse", val);
        } catch (IllegalArgumentException e) {
            params.put("reverse", "");
        }

        return params;
    }

    /**
     * Classifies the field under a key for the picker UI, and gives null for a blank key or a key
     * whose lookup throws. For a custom field, its type class's two type arguments on
     * AbstractCustomFieldType are read: index 0 as the transport type, index 1 as the single-value
     * type. Two user types give "singleUserPicker", and a user single type with a collection
     * transport gives "multiUserPicker". Other resolved pairs give "", and a non-custom field
     * returns its name instead of a type.
     */
    @Override
    public String getUserPickerType(String userFieldKey) {
        if (StringUtils.isNoneBlank(new CharSequence[]{userFieldKey})) {
            Field userField = null;
            try {
                userField = this.workflowUtils.getFieldFromKey(userFieldKey);
            } catch (Exception exception) {
                return null;
            }
            String fieldType = "";

            if (this.fieldManager.isCustomField(userField)) {
                CustomFieldType customFieldType = ((CustomField) userField).getCustomFieldType();

                Class<?> transportType = null;
                Class<?> singleType = null;
                try {
                    transportType = GenericsUtils.findSubClassParameterType(customFieldType, AbstractCustomFieldType.class, 0);
                    singleType = GenericsUtils.findSubClassParameterType(customFieldType, AbstractCustomFieldType.class, 1);
                } catch (Throwable ignored) {
                }

                if ((ApplicationUser.class.isAssignableFrom(singleType)) && (ApplicationUser.class.isAssignableFrom(transportType))) {
                    fieldType = "singleUserPicker";
                } else if ((ApplicationUser.class.isAssignableFrom(singleType)) && (Collection.class.isAssignableFrom(transportType))) {
                    fieldType = "multiUserPicker";
                }
            } else {
                return userField.getName();
            }
            return fieldType;
        }
        return null;
    }

    /**
     * Chooses the user an action runs as from the runAsUser argument, and returns currentUser when
     * that argument is blank. Three forms are accepted: "userField:<key>",
     * "userFromScript:<encoded script>", and a plain username.
     */
    @Override
    public ApplicationUser getRunAsUser(Map transVars, Map args, PropertySet ps, ApplicationUser currentUser, MutableIssue issue) {
        String runAsUser = (String) args.get("runAsUser");

        if (StringUtils.isNotBlank(runAsUser)) {
            ApplicationUser user = null;

            if (runAsUser.startsWith("userField:")) {
                // Only the text between the first and second colon is used as the field key. The
                // field's value must be non-null and is cast to ApplicationUser.
                Field userField = workflowUtils.getFieldFromKey(runAsUser.split(":")[1]);
                Object applicationUserObj = workflowUtils.getFieldValueFromIssue(issue, userField, false);
                if (applicationUserObj == null) {
                    throw new WorkflowException("Run as user option: The '" + userField.getName() + "' field is empty.");

                }
                user = (ApplicationUser) applicationUserObj;
            } else if (runAsUser.startsWith("userFromScript:")) {
                // The text after the prefix is decoded the same way as usersConditionScript and
                // run with transientVars, issue and originalIssue bound, but no user.
                String userScript = Utils.decodeTemplate(runAsUser.substring("userFromScript:".length()));

                GroovyExpression expression = new GroovyExpression(userScript, new WorkflowContext(transVars, args, ps).toString(), scriptManager);

                expression.addVariable("transientVars", transVars);
                expression.addIssueVariable("issue", issue);
                expression.addIssueVariable("originalIssue", getOriginalIssue(transVars));
                // Every exception raised in this block is caught below and rethrown wrapped in a
                // new WorkflowException, including those thrown for a null or unusable result.
                // Callers therefore see the specific message only as the cause.
                try {
                    Object evalUser = expression.eval();
                    if (evalUser == null) {
                        throw new WorkflowException("Run as user option: The script returned an empty value.");
                    }
                    // A String result is run as a non-empty user search that may also match email
                    // addresses. Zero matches or several matches are both rejected; only exactly
                    // one is used.
                    if (evalUser instanceof String) {
                        String userName = (String) evalUser;
                        UserSearchParams searchParams = UserSearchParams.builder()
                                .allowEmptyQuery(false)
                                .canMatchEmail(true)
                                .build();
                        List<ApplicationUser> users = Utils.findUsers(this.userSearchService, userName, searchParams);
                        if (users.size() != 1) {
                            throw new WorkflowException("Run as user option: The script returned an empty value.");
                        }
                        user = users.get(0);
                    } else if (evalUser instanceof ApplicationUser) {
                        user = (ApplicationUser) evalUser;
                    } else {
                        throw new WorkflowException("Run as user option: Invalid ype. Expected String or ApplicationUser. Getting " + evalUser.getClass().getTypeName());
                    }
                } catch (Exception bse) {
                    throw new WorkflowException("Run as user option threw an exception.", bse);
                }
            } else {
                // Any other value is taken as a username and looked up with
                // getUserByNameEvenWhenUnknown, and the result is returned as that call gives it.
                user = this.userManager.getUserByNameEvenWhenUnknown(runAsUser);
            }

            return user;
        }
        return currentUser;
    }
}
