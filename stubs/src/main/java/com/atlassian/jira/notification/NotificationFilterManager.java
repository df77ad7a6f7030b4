// Stand-in for Jira's NotificationFilterManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.notification;

public interface NotificationFilterManager {
    NotificationFilterContext makeContextFrom(NotificationReason reason);

    boolean filtered(NotificationRecipient recipient, NotificationFilterContext context);
}
