// Stand-in for Jira's ApplicationProperties (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    String getText(String name);

    String getString(String name);
}
