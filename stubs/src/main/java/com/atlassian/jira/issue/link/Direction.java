// Stand-in for Jira's Direction (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.link;

public enum Direction {
    IN, OUT
}
