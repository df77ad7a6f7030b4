// Stand-in for Jira's IssueUpdater (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.util;

public interface IssueUpdater {
    /** Stores the bean's issue, records its change items (and, when asked, those of its changed fields) and dispatches its event. */
    void doUpdate(IssueUpdateBean issueUpdateBean, boolean generateChangeItems);
}
