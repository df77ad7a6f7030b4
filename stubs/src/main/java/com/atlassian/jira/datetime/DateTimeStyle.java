// Stand-in for Jira's DateTimeStyle (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.datetime;

public enum DateTimeStyle {
    RELATIVE, COMPLETE, ISO_8601_DATE_TIME
}
