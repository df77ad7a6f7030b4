/*
 * Gathers the details of one workflow extension run from the transient variables and arguments the
 * workflow engine passes, so that messages can say where it ran. The constructor captures the
 * workflow name from the entry, the issue, the action id and the short class name. toString,
 * getDescription, getHtmlDescription and getLocation format these fields for logs and error pages.
 * Other getters give the caller's user key, the cluster node id, the extension kind and whether
 * the arguments ask for exceptions to be thrown.
 */
package com.fenvedex.jmwe.plugins;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.fenvedex.jmwe.actions.models.ActionModel;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.spi.SimpleWorkflowEntry;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class WorkflowContext {
	private String className = null;
	private Integer actionId = null;
	private Issue issue = null;
	private String workflowName = null;

	private Map transientVars = null;
	private Map args = null;

	public WorkflowContext(Map transientVars, Map args) {
		this(transientVars, args, null);
	}

	public WorkflowContext(Map transientVars, Map args, PropertySet ps) {
		this.transientVars = transientVars;
		this.args = args;

		// Both maps must be non-null, since each is read without a check. Each captured field
		// stays null when its key is absent.
		SimpleWorkflowEntry workflowEntry = (SimpleWorkflowEntry) transientVars.get("entry");
		if (workflowEntry != null) {
			workflowName = workflowEntry.getWorkflowName();
		}

		issue = (Issue) transientVars.get("issue");
		actionId = (Integer) transientVars.get("actionId");
		String classFN = (String) args.get("class.name");
		if (classFN != null) {
			// Keeps only the text after the last dot, so a.b.MyValidator becomes MyValidator; a
			// name without dots is kept whole.
			String[] arr =  classFN.split("\\.");
			className = arr[arr.length-1];
		}

	}

	@Override
	public String toString () {
		// Lists only the fields that are set, separated by " ; ". For example, class Foo, workflow
		// W, action 5 and issue P-1 give [Class:Foo ; Worflow:W ; Transition:5 ; Issue:P-1], and
		// nothing set gives [].
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		sb.append("[");
		if (className != null) {
			sb.append("Class:"+className);
			first = false;
		}
		if (workflowName != null) {
			if (!first) {
				sb.append(" ; ");
			}
			sb.append("Worflow:" + workflowName);
			first = false;
		}
		if (actionId != null) {
			if (!first) {
				sb.append(" ; ");
			}
			sb.append("Transition:" + actionId);
			first = false;
		}
		if (issue != null) {
			if (!first) {
				sb.append(" ; ");
			}
			sb.append("Issue:" + issue.getKey());
		}
		sb.append("]");
		return sb.toString();
	}

	public Map getTransientVars() {
		return transientVars;
	}

	public Map<String, String> getArgs() {
		return args;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public String getFullClassName() {
		return (String) args.get("class.name");
	}

	public String getWorkflowExtensionName() {
		return className;
	}

	public String getExtensionType() {
		try {
			// Loads the class without running its initialisers. Validator is tested before
			// Condition, and anything else counts as a post-function. A null class name becomes an
			// empty string, which cannot be loaded, so it falls to the catch.
			Class<?> type = Class.forName(StringUtils.defaultString(getFullClassName()), false, WorkflowContext.class.getClassLoader());
			return Validator.class.isAssignableFrom(type) ? "validator" : Condition.class.isAssignableFrom(type) ? "condition" : "post-function";
		} catch (ClassNotFoundException e) {
			return "workflow extension";
		}
	}

	public String getDescription() {
		return toString();
	}

	// the caller Jira names in the workflow context, else the user logged in
	public String getUserKey() {
		Object context = transientVars.get("context");
		if (context instanceof com.opensymphony.workflow.WorkflowContext) {
			return ((com.opensymphony.workflow.WorkflowContext) context).getCaller();
		}
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		return user != null ? user.getKey() : null;
	}

	public String getIssueKey() {
		return issue != null ? issue.getKey() : null;
	}

	public boolean shouldThrow() {
		// Only the exact string true in the arguments turns throwing on.
		return "true".equals(args.get("throwExceptions"));
	}

	public String getHtmlDescription(String title, String errorSuffix, String errorDetails, Throwable e) {
		// Every part is HTML-escaped, and null details or suffix become empty. The output gives
		// the heading, then the details and suffix joined by a space, then the toString context,
		// then the stack trace of e, in that order.
		return "<h2>" + StringEscapeUtils.escapeHtml(title) + "</h2><p>" + StringEscapeUtils.escapeHtml(StringUtils.defaultString(errorDetails))
				+ " " + StringEscapeUtils.escapeHtml(StringUtils.defaultString(errorSuffix)) + "</p><p>" + StringEscapeUtils.escapeHtml(toString())
				+ "</p><pre>" + StringEscapeUtils.escapeHtml(ExceptionUtils.getStackTrace(e)) + "</pre>";
	}

	public String getLocation() {
		Object action = transientVars.get("currentAction");
		// A current action of type ActionModel is named by its id. Otherwise the workflow name and
		// transition are used, each printed as null when it was not captured.
		return action instanceof ActionModel ? "Action " + ((ActionModel) action).getId()
				: "Workflow " + workflowName + ", transition " + actionId;
	}

	public String getNodeId() {
		return ComponentAccessor.getComponent(ClusterManager.class).getNodeId();
	}
}
