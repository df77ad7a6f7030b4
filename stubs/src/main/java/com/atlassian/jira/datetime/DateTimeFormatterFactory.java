// Stand-in for Jira's DateTimeFormatterFactory (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.datetime;

public interface DateTimeFormatterFactory {
    DateTimeFormatter formatter();
}
