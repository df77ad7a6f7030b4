// Stand-in for Jira's system post-function "Fire an event" (the plug-in's host), written for this project: publishes
// the IssueEvent named by the function's eventTypeId, with the transition's change group and comment.
package com.atlassian.jira.workflow.function.event;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowContext;

import java.util.HashMap;
import java.util.Map;

public class FireIssueEventFunction implements FunctionProvider {
    private final EventPublisher eventPublisher;

    public FireIssueEventFunction(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) {
        Map<String, Object> params = new HashMap<>();
        params.put("changeGroup", transientVars.get("changeGroup"));
        params.put("comment", transientVars.get("commentValue"));
        params.put("workflowTransition", transientVars.get("actionId"));
        String callerKey = ((WorkflowContext) transientVars.get("context")).getCaller();
        eventPublisher.publish(new IssueEvent((Issue) transientVars.get("issue"), params,
                ComponentAccessor.getUserManager().getUserByKey(callerKey), Long.valueOf((String) args.get("eventTypeId"))));
    }
}
