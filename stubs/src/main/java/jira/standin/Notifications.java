// Stand-in for Jira's ad hoc notifications (the plug-in's host), written for this project from its callers: a
// notification's users (by name) and e-mail addresses become its recipients; no notification filter is installed.
package jira.standin;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.notification.AdhocNotificationService;
import com.atlassian.jira.notification.NotificationBuilder;
import com.atlassian.jira.notification.NotificationFilterContext;
import com.atlassian.jira.notification.NotificationFilterManager;
import com.atlassian.jira.notification.NotificationReason;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Notifications implements AdhocNotificationService, NotificationFilterManager {
    private final Users users;

    public Notifications(Users users) {
        this.users = users;
    }

    @Override
    public NotificationBuilder makeBuilder() {
        return new NotificationBuilder();
    }

    /** Each named user must exist; a user is mailed once, whether named or found by address. */
    @Override
    public ValidateNotificationResult validateNotification(NotificationBuilder notification, ApplicationUser from, Issue issue, ValiationOption option) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        Map<String, NotificationRecipient> recipients = new LinkedHashMap<>();
        for (String name : notification.getToUsers()) {
            ApplicationUser user = users.getUserByName(name.trim());
            if (user == null) {
                errors.addErrorMessage("The user '" + name + "' does not exist");
            } else {
                recipients.putIfAbsent(user.getEmailAddress(), new NotificationRecipient(user));
            }
        }
        for (String email : notification.getToEmails()) {
            recipients.putIfAbsent(email.trim(), new NotificationRecipient(email.trim()));
        }
        if (recipients.isEmpty() && option == ValiationOption.FAIL_ON_NO_RECIPIENTS) {
            errors.addErrorMessage("The notification has no recipients");
        }
        List<NotificationRecipient> found = new ArrayList<>(recipients.values());
        return new ValidateNotificationResult(errors, notification, () -> found, from, issue);
    }

    @Override
    public NotificationFilterContext makeContextFrom(NotificationReason reason) {
        return new NotificationFilterContext();
    }

    /** No notification filter module is installed: nothing is filtered out. */
    @Override
    public boolean filtered(NotificationRecipient recipient, NotificationFilterContext context) {
        return false;
    }
}
