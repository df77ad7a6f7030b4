// Stand-in for Jira's IndexException (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.index;

public class IndexException extends Exception {
}
