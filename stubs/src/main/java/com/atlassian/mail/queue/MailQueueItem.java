// Stand-in for Atlassian Mail's MailQueueItem (the plug-in's host), written for this project from its callers.
package com.atlassian.mail.queue;

import com.atlassian.mail.MailException;

public interface MailQueueItem {
    void send() throws MailException;

    String getSubject();
}
