// Stand-in for Jira's system post-function "Add a comment to an issue if one is entered during a transition" (the
// plug-in's host), written for this project: the transition's comment is added as the caller.
package com.atlassian.jira.workflow.function.issue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowContext;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CreateCommentFunction implements FunctionProvider {
    private final CommentManager commentManager;

    public CreateCommentFunction(CommentManager commentManager) {
        this.commentManager = commentManager;
    }

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) {
        String body = (String) transientVars.get("comment");
        if (StringUtils.isNotBlank(body)) {
            String callerKey = ((WorkflowContext) transientVars.get("context")).getCaller();
            ApplicationUser caller = ComponentAccessor.getUserManager().getUserByKey(callerKey);
            transientVars.put("commentValue", commentManager.create((Issue) transientVars.get("issue"), caller, body, false));
        }
    }
}
