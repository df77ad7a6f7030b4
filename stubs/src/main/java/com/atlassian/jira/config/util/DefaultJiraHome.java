// Stand-in for Jira's DefaultJiraHome (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.config.util;

import java.io.File;

/** Jira's home folder, as the "jira.home" system property names it. */
public class DefaultJiraHome {
    public File getHome() {
        return new File(System.getProperty("jira.home", "."));
    }

    public File getDataDirectory() {
        return new File(getHome(), "data");
    }
}
