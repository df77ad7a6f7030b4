// Stand-in for Jira's IssueLinksSystemField (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields;

public interface IssueLinksSystemField extends Field {
}
