// Stand-in for Atlassian Mail's MailQueue (the plug-in's host), written for this project from its callers.
package com.atlassian.mail.queue;

public interface MailQueue {
    void addItem(MailQueueItem item);
}
