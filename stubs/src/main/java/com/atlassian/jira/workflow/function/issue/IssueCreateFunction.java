// Stand-in for Jira's system post-function "Creates the issue originally" (the plug-in's host), written for this project:
// the stand-in stores a new issue before its workflow starts, so this records the workflow entry and the initial
// step's status on it, as Jira's does when it creates the issue.
package com.atlassian.jira.workflow.function.issue;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.spi.WorkflowEntry;

import java.util.Map;

import jira.standin.IssueConstants;
import jira.standin.Issues;

public class IssueCreateFunction implements FunctionProvider {
    private final Issues issues;
    private final IssueConstants constants;

    public IssueCreateFunction(Issues issues, IssueConstants constants) {
        this.issues = issues;
        this.constants = constants;
    }

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) {
        MutableIssue issue = (MutableIssue) transientVars.get("issue");
        WorkflowDescriptor workflow = (WorkflowDescriptor) transientVars.get("descriptor");
        int stepId = workflow.getInitialAction((Integer) transientVars.get("actionId")).getUnconditionalResult().getStep();
        String statusId = (String) workflow.getStep(stepId).getMetaAttributes().get(JiraWorkflow.STEP_STATUS_KEY);
        issues.setWorkflowEntry(issue, ((WorkflowEntry) transientVars.get("entry")).getId(), constants.getStatus(statusId));
    }
}
