// Stand-in for Jira's JiraHelper (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugin.webfragment.model;

/** What Jira hands a web condition about the page being drawn. */
public class JiraHelper {
}
