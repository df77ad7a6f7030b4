// Stand-in for Jira's RequestMethod (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.security.request;

public enum RequestMethod {
    GET, POST
}
