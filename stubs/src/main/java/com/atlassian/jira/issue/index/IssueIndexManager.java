// Stand-in for Jira's IssueIndexManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.Issue;

public interface IssueIndexManager {
    void reIndex(Issue issue) throws IndexException;

    void hold();

    boolean isHeld();

    int release() throws IndexException;
}
