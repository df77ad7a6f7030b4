// Stand-in for Jira's NotificationReason (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.notification;

public interface NotificationReason {
}
