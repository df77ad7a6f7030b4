// Stand-in for Jira's AdhocNotificationService (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.notification;

import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.google.common.base.Supplier;

/** Notifications sent on demand about an issue: a builder names users and addresses, validation finds the recipients. */
public interface AdhocNotificationService {
    enum ValiationOption {
        FAIL_ON_NO_RECIPIENTS,
        CONTINUE_ON_NO_RECIPIENTS
    }

    NotificationBuilder makeBuilder();

    ValidateNotificationResult validateNotification(NotificationBuilder notification, ApplicationUser from, Issue issue, ValiationOption option);

    /** The outcome of a validation; what it found is kept in private fields only, as in Jira. */
    class ValidateNotificationResult extends ServiceResultImpl {
        private final NotificationBuilder notification;
        private final Supplier<Iterable<NotificationRecipient>> recipients;
        private final ApplicationUser from;
        private final Issue issue;

        public ValidateNotificationResult(ErrorCollection errorCollection, NotificationBuilder notification,
                                          Supplier<Iterable<NotificationRecipient>> recipients, ApplicationUser from, Issue issue) {
            super(errorCollection);
            this.notification = notification;
            this.recipients = recipients;
            this.from = from;
            this.issue = issue;
        }
    }
}
