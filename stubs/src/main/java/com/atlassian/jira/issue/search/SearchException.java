// Stand-in for Jira's SearchException (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.search;

public class SearchException extends Exception {
}
