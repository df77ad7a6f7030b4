// Stand-in for Jira's JSONException (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.util.json;

public class JSONException extends Exception {
    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause);
    }
}
