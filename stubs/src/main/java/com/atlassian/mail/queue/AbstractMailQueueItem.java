// Stand-in for Atlassian Mail's AbstractMailQueueItem (the plug-in's host), written for this project from its callers.
package com.atlassian.mail.queue;

import com.atlassian.mail.MailThreader;

public abstract class AbstractMailQueueItem implements MailQueueItem {
    protected MailThreader mailThreader;

    public void setMailThreader(MailThreader mailThreader) {
        this.mailThreader = mailThreader;
    }
}
