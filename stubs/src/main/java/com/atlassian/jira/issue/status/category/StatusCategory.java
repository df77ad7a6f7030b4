// Stand-in for Jira's StatusCategory (the plug-in's host), written for this project from its callers: the plug-in
// names the type only.
package com.atlassian.jira.issue.status.category;

public interface StatusCategory {
}
