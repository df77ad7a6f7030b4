// Stand-in for Jira's Avatar (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.avatar;

public interface Avatar {
    enum Size {
        NORMAL
    }
}
