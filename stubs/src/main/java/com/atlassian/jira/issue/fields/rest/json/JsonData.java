// Stand-in for Jira's JsonData (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields.rest.json;

public class JsonData {
}
