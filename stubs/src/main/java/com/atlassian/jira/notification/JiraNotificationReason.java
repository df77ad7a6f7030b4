// Stand-in for Jira's JiraNotificationReason (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.notification;

public enum JiraNotificationReason implements NotificationReason {
    ADHOC_NOTIFICATION
}
