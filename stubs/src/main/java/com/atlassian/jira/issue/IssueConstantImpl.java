// Stand-in for Jira's IssueConstantImpl (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue;

/** The base of Jira's issue constants (issue types, statuses, priorities, resolutions). */
public abstract class IssueConstantImpl implements IssueConstant {
}
