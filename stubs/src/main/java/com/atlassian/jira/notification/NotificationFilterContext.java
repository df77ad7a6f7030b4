// Stand-in for Jira's NotificationFilterContext (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.notification;

/** Why a notification is being sent, as the notification filters see it. */
public class NotificationFilterContext {
}
