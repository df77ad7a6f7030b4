// Stand-in for Jira's IssueStatusComparator (the plug-in's host), written for this project from its callers: statuses
// in their configured order.
package com.atlassian.jira.issue.comparator;

import com.atlassian.jira.issue.status.Status;

import java.util.Comparator;

public class IssueStatusComparator implements Comparator<Status> {
    @Override
    public int compare(Status a, Status b) {
        return Long.compare(a.getSequence(), b.getSequence());
    }
}
