// Stand-in for Jira's WorkflowTransitionUtil (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

/** Takes one workflow transition on an issue as a user, with the field values and comment of a validated transition. */
public interface WorkflowTransitionUtil {
    void setIssue(MutableIssue issue);

    void setUserkey(String userKey);

    void setAction(int actionId);

    void setParams(Map<String, Object> params);

    ErrorCollection validate();

    ErrorCollection progress();
}
