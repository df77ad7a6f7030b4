// Stand-in for Insight's InsightException (the plug-in's host), written for this project from its callers.
package com.riadalabs.jira.plugins.insight.common.exception;

public class InsightException extends Exception {
    public InsightException(String message) {
        super(message);
    }
}
