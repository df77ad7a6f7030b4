package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Assigns the issue to the last member of a project role who was its assignee: its earlier assignees from the newest
 * back (the current one too when asked), then its reporter when asked; inactive users are passed over when asked.
 * By default an assignee chosen on the transition screen is kept; "skipIfAssignee" keeps any assignee the issue
 * has, "forceSelectedUser" assigns the user found whatever the issue holds.
 */
public class AssignToLastRoleMemberFunction extends AbstractPreserveChangesPostFunction {
    private final ProjectRoleManager projectRoleManager;
    private final ChangeHistoryManager changeHistoryManager;

    public AssignToLastRoleMemberFunction(PluginLicenseManager licenseManager, IssueUpdater issueUpdater, IssueManager issueManager,
                                          BuildUtilsInfo buildUtilsInfo, IssueIndexManager indexManager, WorkflowUtils workflowUtils,
                                          ExecutionLogsService executionLogsService, PreferencesService preferencesService,
                                          ScriptManager scriptManager, LogManagerFactory logManagerFactory,
                                          ProjectRoleManager projectRoleManager, ChangeHistoryManager changeHistoryManager) {
        super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils, executionLogsService,
                preferencesService, scriptManager, logManagerFactory);
        this.projectRoleManager = projectRoleManager;
        this.changeHistoryManager = changeHistoryManager;
    }

    @Override
    protected void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, MyIssueChangeHolder holder) {
        MutableIssue issue = getIssue(transientVars);
        if (!checkConditionalExecution(transientVars, args, ps)) {
            return;
        }
        String roleId = args.get("jira.projectrole.id");
        ProjectRole role = roleId == null ? null : projectRoleManager.getProjectRole(Long.valueOf(roleId));
        if (role == null) {
            throw new IllegalArgumentException("Specified role does not exist: " + roleId);
        }
        String currentAssignee = issue.getAssigneeId();
        if ("yes".equalsIgnoreCase(args.get("skipIfAssignee")) && currentAssignee != null) {
            return;
        }
        ModifiedValue<?> screenAssignee = issue.getModifiedFields().get(IssueFieldConstants.ASSIGNEE);
        if (!"yes".equalsIgnoreCase(args.get("forceSelectedUser")) && screenAssignee != null
                && !Objects.equals(screenAssignee.getOldValue(), screenAssignee.getNewValue())) {
            return;
        }

        boolean includeCurrent = "yes".equalsIgnoreCase(args.get("includeCurrentAssignee"));
        List<String> candidates = new ArrayList<>();
        if (includeCurrent) {
            candidates.add(currentAssignee);
        }
        List<ChangeItemBean> assignments = changeHistoryManager.getChangeItemsForField(issue, IssueFieldConstants.ASSIGNEE);
        for (int i = assignments.size() - 1; i >= 0; i--) {
            candidates.add(assignments.get(i).getTo());
        }
        if ("yes".equalsIgnoreCase(args.get("includeReporter"))) {
            candidates.add(issue.getReporterId());
        }
        Set<ApplicationUser> members = projectRoleManager.getProjectRoleActors(role, issue.getProjectObject()).getApplicationUsers();
        boolean skipInactive = "yes".equalsIgnoreCase(args.get("skipInactiveUsers"));
        ApplicationUser assignee = candidates.stream()
                .filter(key -> key != null && (includeCurrent || !key.equals(currentAssignee)))
                .map(this::getUserByKey)
                .filter(user -> user != null && members.contains(user) && (user.isActive() || !skipInactive))
                .findFirst().orElse(null);
        if (assignee == null) {
            logManager.warn("No member of role " + role.getName() + " was assigned the issue before");
            return;
        }
        if (assignee.getKey().equals(currentAssignee)) {
            return;
        }
        issue.setAssignee(assignee);
        if (shouldUpdateIssueAndGenerateHistory(issue, transientVars, args)) {
            updateIssue(issue, holder.getChangeItems(), getCallerUser(transientVars, args), false, true);
            recordChangesForIssue(getCallerUser(transientVars, args), issue, holder.getChangeItems());
        }
    }
}
