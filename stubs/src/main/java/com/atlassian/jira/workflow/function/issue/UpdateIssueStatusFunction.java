// Stand-in for Jira's system post-function "Set issue status to the linked status of the destination workflow step"
// (the plug-in's host), written for this project: it sets the status of the transient issue, which is stored later.
package com.atlassian.jira.workflow.function.issue;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.Map;

public class UpdateIssueStatusFunction implements FunctionProvider {
    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) {
        MutableIssue issue = (MutableIssue) transientVars.get("issue");
        WorkflowDescriptor workflow = (WorkflowDescriptor) transientVars.get("descriptor");
        ActionDescriptor action = workflow.getAction((Integer) transientVars.get("actionId"));
        int stepId = action.getUnconditionalResult().getStep();
        StepDescriptor step = stepId < 0 ? null : workflow.getStep(stepId);
        if (step != null) {
            issue.setStatusId((String) step.getMetaAttributes().get(JiraWorkflow.STEP_STATUS_KEY));
        }
    }
}
