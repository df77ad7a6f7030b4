package com.fenvedex.jmwe.plugins.validators;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.googlecode.jsu.annotation.Argument;
import com.googlecode.jsu.util.FieldCollectionsUtils;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.logging.LogManagerFactory;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jsd.adapter.JSDAdapterService;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Requires a comment on the transition, except from users in one of the groups of "hidGroupsList" (group names
 * separated by "@@").
 */
public class CommentRequiredValidator extends GenericValidator {

    @Argument("hidGroupsList")
    private String groupsList;

    @Argument("errorMessage")
    private String errorMsg;

    private final GroupManager groupManager;

    public CommentRequiredValidator(WorkflowUtils workflowUtils, FieldCollectionsUtils fieldCollectionsUtils,
                                    PluginLicenseManager licenseManager, ScriptManager scriptManager,
                                    JSDAdapterService jsdAdapterService, GroupManager groupManager,
                                    LogManagerFactory logManagerFactory, ExecutionLogsService executionLogsService) {
        super(workflowUtils, fieldCollectionsUtils, licenseManager, scriptManager, jsdAdapterService, logManagerFactory, executionLogsService);
        this.groupManager = groupManager;
    }

    @Override
    protected void doValidate(Map transientVars, Map args, PropertySet ps) {
        // Any non-blank comment passes; group membership is checked only when no comment is given.
        if (StringUtils.isNotBlank(getTransitionComment())) {
            return;
        }
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        // A null list means no groups, so no one is exempt. Names are trimmed and blank entries
        // skipped, so "a@@ b" gives groups "a" and "b". A request with no logged-in user is never
        // exempt.
        for (String group : StringUtils.splitByWholeSeparator(StringUtils.defaultString(groupsList), "@@")) {
            if (user != null && StringUtils.isNotBlank(group) && groupManager.isUserInGroup(user, group.trim())) {
                log.debug("Comment not required from " + user.getName() + ", a member of " + group);
                return;
            }
        }
        String message = StringUtils.isNotBlank(errorMsg) ? errorMsg : "You must enter a comment for this transition.";
        // The same message is used whether or not the comment field is on screen, and it is
        // attached to the comment field.
        setExceptionMessage(workflowUtils.getFieldFromKey("comment"), message, message, transientVars, false);
    }
}
