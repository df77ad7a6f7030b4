// Stand-in for Jira's Issue (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue;

import com.atlassian.jira.project.Project;

public interface Issue {
    String getKey();

    Project getProjectObject();
}
