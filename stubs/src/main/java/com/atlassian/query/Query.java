// Stand-in for Jira's JQL Query (the plug-in's host), written for this project from its callers.
package com.atlassian.query;

public interface Query {
    String getQueryString();
}
