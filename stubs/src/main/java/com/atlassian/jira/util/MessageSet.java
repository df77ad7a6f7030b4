// Stand-in for Jira's MessageSet (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.util;

public interface MessageSet {
    boolean hasAnyErrors();
}
