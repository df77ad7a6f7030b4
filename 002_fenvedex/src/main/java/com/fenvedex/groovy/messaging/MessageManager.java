/*
 * Contract for per-user messages that can also be scoped to an issue key: sending, reading a
 * user's messages overall or for one issue, and deleting one message by its id.
 */
package com.fenvedex.groovy.messaging;

import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface MessageManager {
    void sendMessage(String issueKey, ApplicationUser recipient, Message message);
    List<Message> getMessagesForUser(ApplicationUser user);
    List<Message> getMessagesForUserAndIssue(ApplicationUser user, String issueKey);
    void deleteMessageForUserAndIssue(ApplicationUser user, String issueKey, String messageId);
    void deleteMessageForUser(ApplicationUser user, String messageId);
}
