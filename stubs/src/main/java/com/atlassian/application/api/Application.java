// Stand-in for the Atlassian application API's Application (the plug-in's host), written for this project from its callers.
package com.atlassian.application.api;

public interface Application {
    String getVersion();
}
