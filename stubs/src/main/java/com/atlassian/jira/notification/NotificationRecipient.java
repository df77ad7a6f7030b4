// Stand-in for Jira's NotificationRecipient (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.notification;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import org.apache.commons.lang.StringUtils;

/** A user to notify, and the mail format they get: the user's e-mail format preference, HTML when unset (Jira's default). */
public class NotificationRecipient {
    public static final String MIMETYPE_HTML = "html";
    /** Jira's user preference of the e-mail format ("html" or "text"). */
    private static final String USER_NOTIFICATIONS_MIMETYPE = "user.notifications.mimetype";

    private final ApplicationUser user;
    private final String email;
    private final String format;

    public NotificationRecipient(ApplicationUser user) {
        this.user = user;
        this.email = user.getEmailAddress();
        this.format = StringUtils.defaultIfEmpty(ComponentAccessor.getUserPropertyManager().getPropertySet(user)
                .getString(USER_NOTIFICATIONS_MIMETYPE), MIMETYPE_HTML);
    }

    /** A recipient known by e-mail address only. */
    public NotificationRecipient(String email) {
        this.user = null;
        this.email = email;
        this.format = MIMETYPE_HTML;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public String getEmail() {
        return email;
    }

    public String getFormat() {
        return format;
    }

    public boolean isHtml() {
        return MIMETYPE_HTML.equals(format);
    }
}
