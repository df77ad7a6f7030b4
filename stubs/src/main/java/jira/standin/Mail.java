// Stand-in for Jira's mail queue and outgoing mail server (the plug-in's host): the queue keeps the items added to
// it; sending the queue sends each item through the default SMTP server, which keeps the messages (no SMTP) to be
// read back. An item that fails to send goes to the error queue, as in Jira.
package jira.standin;

import com.atlassian.jira.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mail implements MailQueue, MailServerManager, SMTPMailServer {
    private static final Logger log = LoggerFactory.getLogger(Mail.class);
    private final List<MailQueueItem> queue = new ArrayList<>();
    private final List<MailQueueItem> errorQueue = new ArrayList<>();
    private final List<Email> sent = new ArrayList<>();
    private final String defaultFrom;

    public Mail(String defaultFrom) {
        this.defaultFrom = defaultFrom;
    }

    @Override
    public synchronized void addItem(MailQueueItem item) {
        queue.add(item);
    }

    public void sendBuffer() {
        List<MailQueueItem> items;
        synchronized (this) {
            items = new ArrayList<>(queue);
            queue.clear();
        }
        for (MailQueueItem item : items) {
            try {
                item.send();
            } catch (MailException | RuntimeException e) {
                log.error("Could not send mail '" + item.getSubject() + "'", e);
                synchronized (this) {
                    errorQueue.add(item);
                }
            }
        }
    }

    @Override
    public SMTPMailServer getDefaultSMTPMailServer() {
        return this;
    }

    @Override
    public String getDefaultFrom() {
        return defaultFrom;
    }

    @Override
    public synchronized void send(Email email) throws MailException {
        if (email.getTo() == null || email.getTo().isEmpty()) {
            throw new MailException("No recipient for '" + email.getSubject() + "'");
        }
        if (email.getFrom() == null) {
            email.setFrom(defaultFrom);
        }
        sent.add(email);
    }

    /** The messages sent so far, oldest first. */
    public synchronized List<Email> getSentMessages() {
        return new ArrayList<>(sent);
    }
}
