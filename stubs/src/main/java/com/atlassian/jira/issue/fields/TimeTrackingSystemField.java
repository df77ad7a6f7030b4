// Stand-in for Jira's TimeTrackingSystemField (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields;

public interface TimeTrackingSystemField extends OrderableField {
    /** The estimates a transition screen gives (minutes), the value of the "timetracking" field. */
    interface TimeTrackingValue {
        Long getOriginalEstimate();

        Long getRemainingEstimate();
    }
}
