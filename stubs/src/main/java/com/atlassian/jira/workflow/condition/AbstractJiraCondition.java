// Stand-in for Jira's AbstractJiraCondition (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.workflow.condition;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowContext;

import java.util.Map;

public abstract class AbstractJiraCondition implements Condition {
    /** The issue the transition is taken on, as Jira hands it in the transient variables. */
    protected Issue getIssue(Map transientVars) {
        return (Issue) transientVars.get("issue");
    }

    /** The user taking the transition: the workflow context's caller. */
    protected ApplicationUser getCallerUser(Map transientVars, Map args) {
        WorkflowContext context = (WorkflowContext) transientVars.get("context");
        String callerKey = context == null ? null : context.getCaller();
        return callerKey == null ? null : ComponentAccessor.getUserManager().getUserByKey(callerKey);
    }
}
