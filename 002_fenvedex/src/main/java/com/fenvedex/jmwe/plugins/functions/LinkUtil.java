package com.fenvedex.jmwe.plugins.functions;

public class LinkUtil {

	/*
	 * Maps the internal sub-task and Epic link names to easier to understand labels that show the link direction.
	 * Any other link name is returned unchanged.
	 */
	public String makeLinkTypeReadable(final String linkName) {
		if (linkName == null) {
			return null;
		}
		// Matching is exact and case-sensitive, so "Has Epic" comes back unchanged.
		if (linkName.equals("jira_subtask_outward")) { return "is Parent of (from issue to subtasks)"; }
		if (linkName.equals("jira_subtask_inward")) { return "is subtask of (from subtask to Parent)"; }
		if (linkName.equals("is Epic of")) { return "is Epic of (from Epic to Stories)"; }
		if (linkName.equals("has Epic")) { return "has Epic (from Story to Epic)"; }
		return linkName;
	}
}
