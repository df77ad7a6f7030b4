// Stand-in for Jira's WorkflowTransitionUtilImpl (the plug-in's host), written for this project from its callers: takes
// a transition through the stand-in's workflow engine, with the field values and comment of a validated transition.
package jira.standin;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.workflow.WorkflowTransitionUtil;

import java.util.HashMap;
import java.util.Map;

class TransitionUtil implements WorkflowTransitionUtil {
    private final Workflows workflows;
    private final Issues issues;
    private MutableIssue issue;
    private String userKey;
    private int actionId;
    private Map<String, Object> params = new HashMap<>();

    TransitionUtil(Workflows workflows, Issues issues) {
        this.workflows = workflows;
        this.issues = issues;
    }

    @Override
    public void setIssue(MutableIssue issue) {
        this.issue = issue;
    }

    @Override
    public void setUserkey(String userKey) {
        this.userKey = userKey;
    }

    @Override
    public void setAction(int actionId) {
        this.actionId = actionId;
    }

    @Override
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    private ApplicationUser user() {
        return userKey == null ? null : ComponentAccessor.getUserManager().getUserByKey(userKey);
    }

    /**
     * Only checks that the action is available; field values are checked in progress, whereas
     * Jira's validate checks the transition screen's fields.
     */
    @Override
    public ErrorCollection validate() {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        if (!workflows.isValidAction(issue, actionId, user())) {
            errors.addErrorMessage("Transition " + actionId + " is not valid for " + issue.getKey() + " in its current status");
        }
        return errors;
    }

    /** Sets the validated field values on the issue, then takes the transition with the comment the params hold. */
    @Override
    @SuppressWarnings("unchecked")
    public ErrorCollection progress() {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        Map<String, String[]> fieldValues = (Map<String, String[]>) params.get(Workflows.FIELD_VALUES);
        if (fieldValues != null) {
            new FieldInput(issues).apply((StandinIssue) issue, fieldValues, errors);
        }
        if (errors.hasAnyErrors()) {
            return errors;
        }
        return workflows.transition(user(), new IssueService.TransitionValidationResult(issue, errors, actionId, params)).getErrorCollection();
    }
}
