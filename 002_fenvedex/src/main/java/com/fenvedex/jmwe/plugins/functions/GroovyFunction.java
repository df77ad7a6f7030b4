/*
 * Workflow post-function that runs a configured Groovy script against the transitioning issue
 * while a chosen user is temporarily the logged-in user. The script is bound to transientVars,
 * issue, originalIssue and currentUser, and is evaluated with a map from issue to change holder
 * that starts with the current issue and its holder. After evaluation, each map entry with changes
 * is saved and recorded under the run-as user. The previous logged-in user is restored in a
 * finally block, whether or not the script throws.
 */
package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;
import com.googlecode.jsu.util.WorkflowUtils;
import com.fenvedex.groovy.GroovyExpression;
import com.fenvedex.groovy.ScriptManager;
import com.fenvedex.jmwe.PreferencesService;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.workflow.utils.MyIssueChangeHolder;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GroovyFunction extends AbstractPreserveChangesPostFunction {

    private final JiraAuthenticationContext authenticationContext;
    private final UserManager userManager;

    public GroovyFunction(WorkflowUtils workflowUtils, ThirdPartyPluginLicenseStorageManager licenseManager,
                          IssueUpdater issueUpdater, IssueManager issueManager,
                          BuildUtilsInfo buildUtilsInfo, IssueIndexManager indexManager,
                          PreferencesService preferencesService,
                          ScriptManager scriptManager, JiraAuthenticationContext authenticationContext,
                          UserManager userManager) {
        super(licenseManager, issueUpdater, issueManager, buildUtilsInfo, indexManager, workflowUtils,
                preferencesService, scriptManager);

        this.authenticationContext = authenticationContext;
        this.userManager = userManager;
    }

    /**
     * Unlike the email function, no condition is checked here; the script always runs.
     */
    @Override
    public void executeFunction(Map transientVars, Map args, PropertySet ps, MyIssueChangeHolder holder) throws WorkflowException {

        String groovyExpression = Utils.decodeTemplate((String) args.get("groovyExpression"));
        String runAsUser = (String) args.get("runAsUser");

        // The user logged in before the switch is kept both to restore in finally and to pass to
        // the script as currentUser, so the script sees that user rather than the run-as user.
        ApplicationUser oldUser = authenticationContext.getLoggedInUser();
        ApplicationUser runAs;
        // A blank runAsUser means the caller of the transition runs the script; otherwise the
        // named user is resolved with getUserByNameEvenWhenUnknown.
        if (StringUtils.isBlank(runAsUser)) {
            runAs = getCallerUser(transientVars, args);
        } else {
            runAs = userManager.getUserByNameEvenWhenUnknown(runAsUser);
        }

        try {
            authenticationContext.setLoggedInUser(runAs);
            MutableIssue issue = getIssue(transientVars);

            GroovyExpression expression = new GroovyExpression(groovyExpression, new WorkflowContext(transientVars, args, ps).toString(), scriptManager);
            expression.addVariable("transientVars", transientVars);
            expression.addIssueVariable("issue", issue);
            expression.addVariable("currentUser", oldUser);
            expression.addIssueVariable("originalIssue", getOriginalIssue(transientVars));

            // The map is seeded with the current issue and its holder, and after eval the loop
            // saves every changed entry it then holds.
            Map<MutableIssue, MyIssueChangeHolder> map = new HashMap<MutableIssue, MyIssueChangeHolder>();
            map.put(issue, holder);
            expression.eval(map);

            for (Map.Entry<MutableIssue, MyIssueChangeHolder> entry : map.entrySet()) {
                // Only changed holders are saved. The current issue is saved only when
                // shouldUpdateCurrentIssue allows it, while any other issue in the map is saved
                // whenever its holder is changed, with runAs as the acting user.
                if (entry.getValue().isChanged() && (entry.getKey() != issue || shouldUpdateCurrentIssue(issue, transientVars, args))) {
                    updateIssue(entry.getKey(), entry.getValue().getChangeItems(), runAs, false, true);
                    recordChangesForIssue(runAs, entry.getKey(), entry.getValue().getChangeItems());
                }
            }
        } finally {
            // Runs even when the script throws, so the user switch never lasts past this call.
            authenticationContext.setLoggedInUser(oldUser);
        }

    }

}
