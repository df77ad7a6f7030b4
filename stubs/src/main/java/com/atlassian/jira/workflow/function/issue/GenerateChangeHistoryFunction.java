// Stand-in for Jira's system post-function "Update change history for an issue and store the issue in the database"
// (the plug-in's host), written for this project: stores the transient issue with its changes and the transition's
// change items as one change group, which it hands on as "changeGroup".
package com.atlassian.jira.workflow.function.issue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowContext;

import java.util.List;
import java.util.Map;

import jira.standin.Issues;

public class GenerateChangeHistoryFunction implements FunctionProvider {
    private final Issues issues;

    public GenerateChangeHistoryFunction(Issues issues) {
        this.issues = issues;
    }

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) {
        MutableIssue issue = (MutableIssue) transientVars.get("issue");
        String callerKey = ((WorkflowContext) transientVars.get("context")).getCaller();
        transientVars.put("changeGroup", issues.store(issue, ComponentAccessor.getUserManager().getUserByKey(callerKey),
                (List<ChangeItemBean>) transientVars.get("changeItems")));
    }
}
