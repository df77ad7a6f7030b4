// Stand-in for Jira's EmailBuilder (the plug-in's host), written for this project from its callers: renders the
// subject and body templates named (Velocity, from the classpath, as Jira finds a plug-in's templates) into the
// e-mail, and gives it back as a mail-queue item that sends it through the default SMTP server.
package com.atlassian.jira.mail.builder;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.server.SMTPMailServer;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.MessagingException;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class EmailBuilder {
    private static final VelocityEngine VELOCITY = new VelocityEngine();

    static {
        VELOCITY.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
        VELOCITY.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        VELOCITY.init();
    }

    private final Email email;
    private final NotificationRecipient recipient;
    private final Map<String, Object> parameters = new HashMap<>();
    private String subjectTemplate;
    private String bodyTemplate;

    public EmailBuilder(Email email, NotificationRecipient recipient) {
        this.email = email;
        this.recipient = recipient;
        parameters.put("recipient", recipient.getUser());
    }

    public EmailBuilder(Email email, NotificationRecipient recipient, IssueEvent issueEvent) {
        this(email, recipient);
        parameters.put("issue", issueEvent.getIssue());
    }

    public EmailBuilder withSubjectFromFile(String templatePath) {
        this.subjectTemplate = templatePath;
        return this;
    }

    public EmailBuilder withBodyFromFile(String templatePath) {
        this.bodyTemplate = templatePath;
        return this;
    }

    public EmailBuilder addParameters(Map<String, Object> params) {
        parameters.putAll(params);
        return this;
    }

    public EmailBuilder addAttachment(BodyPart attachment) {
        if (attachment != null) {
            email.getAttachments().add(attachment);
        }
        return this;
    }

    /** Renders the templates now; the item, when the queue sends it, hands the e-mail to the default SMTP server. */
    public MailQueueItem renderNowAsQueueItem() throws MessagingException {
        email.setSubject(render(subjectTemplate).trim());
        email.setBody(render(bodyTemplate));
        email.setMimeType(recipient.isHtml() ? "text/html" : "text/plain");
        return new MailQueueItem() {
            @Override
            public void send() throws MailException {
                SMTPMailServer server = MailFactory.getServerManager() == null ? null
                        : MailFactory.getServerManager().getDefaultSMTPMailServer();
                if (server == null) {
                    throw new MailException("No SMTP mail server is configured");
                }
                server.send(email);
            }

            @Override
            public String getSubject() {
                return email.getSubject();
            }
        };
    }

    private String render(String templatePath) throws MessagingException {
        if (templatePath == null) {
            throw new MessagingException("No template given");
        }
        StringWriter out = new StringWriter();
        try {
            VELOCITY.getTemplate(templatePath, "UTF-8").merge(new VelocityContext(new HashMap<>(parameters)), out);
        } catch (RuntimeException e) {
            throw new MessagingException("Could not render " + templatePath + ": " + e.getMessage(), e);
        }
        return out.toString();
    }
}
