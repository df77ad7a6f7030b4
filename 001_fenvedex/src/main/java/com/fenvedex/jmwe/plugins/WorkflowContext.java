package com.fenvedex.jmwe.plugins;

import com.atlassian.jira.issue.Issue;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.spi.SimpleWorkflowEntry;

import java.util.Map;

public class WorkflowContext {
	private String className = null;
	private Integer actionId = null;
	private Issue issue = null;
	private String workflowName = null;

	private Map transientVars = null;

	public WorkflowContext(Map transientVars, Map args, PropertySet ps) {
		this.transientVars = transientVars;

		SimpleWorkflowEntry workflowEntry = (SimpleWorkflowEntry) transientVars.get("entry");
		if (workflowEntry != null) {
			workflowName = workflowEntry.getWorkflowName();
		}

		issue = (Issue) transientVars.get("issue");
		actionId = (Integer) transientVars.get("actionId");
		String classFN = (String) args.get("class.name");
		if (classFN != null) {
			String[] arr =  classFN.split("\\.");
			className = arr[arr.length-1];
		}

	}

	@Override
	public String toString () {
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

}
