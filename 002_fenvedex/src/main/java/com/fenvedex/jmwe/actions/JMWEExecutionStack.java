/*
 * Keeps a per-thread stack of the post-functions and actions currently running, each tied to an
 * issue key, so callers can ask whether a given one is already running or appears at least a given
 * number of times. Callers push with recordPostFunctionStart or recordActionStart and must pop
 * with a stop method on the same thread in reverse order, because stop pops whatever is on top.
 * Queries build a fresh context and match it against stacked entries through the nested classes'
 * equals methods.
 */
package com.fenvedex.jmwe.actions;

import com.fenvedex.jmwe.actions.models.ActionModel;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

public class JMWEExecutionStack {

    // TL
    private static ThreadLocal<Stack<ExecutionContext>> executionContextStackTL = new ThreadLocal<>();

    // TL helper methods
    public static void recordPostFunctionStart(Map args, WorkflowDescriptor descriptor, Integer actionId, String issueKey) {
        Stack<ExecutionContext> stack = executionContextStackTL.get();
        if (stack == null) {
            stack = new Stack<>();
            executionContextStackTL.set(stack);
        }
        // args, descriptor and actionId are held by reference, and matching uses equals, so later
        // changes to the args map change what this entry matches.
        stack.push(new PostFunctionExecutionContext(new PostFunctionObject(args, descriptor, actionId), issueKey));
    }
    public static void recordPostFunctionStop() {
        // Pops the top entry without checking its type, so each stop must pair with the most
        // recent start on this thread, and a start must have run first.
        executionContextStackTL.get().pop();
    }
    public static boolean isPostFunctionRunning() {
        Stack<ExecutionContext> stack = executionContextStackTL.get();
        // True only when the innermost entry is a post-function; if that post-function started an
        // action, this returns false while the action is on top.
        return stack != null &&
                !stack.isEmpty() &&
                stack.peek() instanceof PostFunctionExecutionContext;
    }
    public static boolean isPostFunctionRunning(Map args, WorkflowDescriptor descriptor, Integer actionId, String issueKey) {
        Stack<ExecutionContext> stack = executionContextStackTL.get();
        if (stack != null && !stack.isEmpty()) {
            // Stack.search returns a 1-based position counted from the top, or -1, so > 0 means an
            // equal entry exists anywhere on the stack.
            return stack.search(new PostFunctionExecutionContext(new PostFunctionObject(args, descriptor, actionId), issueKey)) > 0;
        }
        return false;
    }

    public static boolean isPostFunctionRunningTooOften(Map args, WorkflowDescriptor descriptor, Integer actionId, String issueKey, int count) {
        Stack<ExecutionContext> stack = executionContextStackTL.get();
        if (stack != null && !stack.isEmpty()) {
            // A null issueKey matches the post-function on any issue; with count 2, one entry for
            // issue A and one for issue B gives true.
            if (issueKey == null){
                return stack.stream().filter(executionContext -> executionContext instanceof PostFunctionExecutionContext && ((PostFunctionExecutionContext) executionContext).isSamePostFunction(new PostFunctionObject(args, descriptor, actionId))).count() >= count;
            }

            // With a key, args, descriptor, action id and issue key must all be equal, since
            // Collections.frequency counts through equals.
            return Collections.frequency(stack, new PostFunctionExecutionContext(new PostFunctionObject(args, descriptor, actionId), issueKey)) >= count;
        }
        return false;
    }

    public static void recordActionStart(ActionModel action, String issueKey) {
        Stack<ExecutionContext> stack = executionContextStackTL.get();
        if (stack == null) {
            stack = new Stack<>();
            executionContextStackTL.set(stack);
        }
        stack.push(new ActionExecutionContext(action, issueKey));
    }

    public static void recordActionStop() {
        executionContextStackTL.get().pop();
    }

    public static boolean isActionRunning(ActionModel action, String issueKey) {
        Stack<ExecutionContext> stack = executionContextStackTL.get();
        if (stack != null && !stack.isEmpty()) {
            // search never returns 0, so >= 0 here means the same as > 0.
            return stack.search(new ActionExecutionContext(action, issueKey)) >= 0;
        }
        return false;
    }

    /**
     * Counts matching actions on every issue because isSameAction ignores the issue key; a count
     * of 0 or less gives true on any non-empty stack.
     */
    public static boolean isActionRunningTooOften(ActionModel action, int count) {
        Stack<ExecutionContext> stack = executionContextStackTL.get();
        if (stack != null && !stack.isEmpty()) {
            return stack.stream().filter(executionContext -> executionContext instanceof ActionExecutionContext && ((ActionExecutionContext) executionContext).isSameAction(action)).count() >= count;
        }
        return false;
    }

    // JMWE general classes

    public static class ExecutionContext {
    }

    public static class PostFunctionExecutionContext extends ExecutionContext {
        private PostFunctionObject pfo;
        private String issueKey;

        public PostFunctionExecutionContext(PostFunctionObject pfo, String issueKey) {
            this.pfo = pfo;
            this.issueKey = issueKey;
        }

        public PostFunctionObject getPostFunctionObject() {
            return pfo;
        }

        public String getIssueKey() {
            return issueKey;
        }

        /**
         * Compares only the post-function object and ignores the issue key.
         */
        public boolean isSamePostFunction(PostFunctionObject pfo) {
            return this.pfo.equals(pfo);
        }

        /**
         * Equal when the post-function object and the issue key are both equal, two nulls
         * matching; search and Collections.frequency depend on this.
         */
        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (!(other instanceof PostFunctionExecutionContext)) {
                return false;
            }
            PostFunctionExecutionContext e = (PostFunctionExecutionContext)other;
            return Objects.equals(pfo, e.pfo) &&
                    Objects.equals(issueKey, e.issueKey);
        }
    }

    public static class ActionExecutionContext extends ExecutionContext {
        private ActionModel action;
        private String issueKey;

        public ActionExecutionContext(ActionModel action, String issueKey) {
            this.action = action;
            this.issueKey = issueKey;
        }

        public ActionModel getAction() {
            return action;
        }

        public String getIssueKey() {
            return issueKey;
        }

        public boolean isSameAction(ActionModel action) {
            // Ignores the issue key, and the stored action must be non-null because its equals is
            // called.
            return this.action.equals(action);
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (!(other instanceof ActionExecutionContext)) {
                return false;
            }
            ActionExecutionContext e = (ActionExecutionContext)other;
            return Objects.equals(action, e.action) &&
                    Objects.equals(issueKey, e.issueKey);
        }
    }

    /**
     * Identifies a post-function run by args map, workflow descriptor and action id only, so two
     * functions with equal args in the same descriptor and action compare equal.
     */
    public static class PostFunctionObject {

        private Map args;
        private WorkflowDescriptor actionDescriptor;
        private Integer actionId;

        public PostFunctionObject(Map args, WorkflowDescriptor actionDescriptor, Integer actionId) {
            this.actionId = actionId;
            this.args = args;
            this.actionDescriptor = actionDescriptor;
        }

        public Integer getActionId() {
            return actionId;
        }

        public Map getArgs() {
            return args;
        }

        public WorkflowDescriptor getActionDescriptor() {
            return actionDescriptor;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (!(other instanceof PostFunctionObject)) {
                return false;
            }
            PostFunctionObject pfo = (PostFunctionObject)other;
            return Objects.equals(args, pfo.args) &&
                    Objects.equals(actionId, pfo.actionId) &&
                    Objects.equals(actionDescriptor, pfo.actionDescriptor);
        }
    }

}
