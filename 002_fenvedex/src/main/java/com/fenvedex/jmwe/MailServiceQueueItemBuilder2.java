/*
 * Builds a Jira EmailBuilder for one recipient from subject and body template paths, a template
 * context and a collection of attachments. createEmailBuilder sets the sender and reply-to in
 * layers, where later steps overwrite earlier ones: first the project email of the context issue,
 * then an explicit from name and address, then an optional project reply-to. It then ties the
 * email to an issue event when an issue is present and adds each attachment as a prebuilt body
 * part.
 */
package com.fenvedex.jmwe;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.mail.builder.EmailBuilder;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.SMTPMailServer;
import com.google.common.collect.Maps;
import com.googlecode.jsu.util.ErrorCollectionUtils;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MailServiceQueueItemBuilder2 {
    private final Collection<Attachment> attachments;

    private final AttachmentManager attachmentManager;

    private final String fromName;
    private final String fromEmailAddress;
    private final NotificationRecipient recipient;
    private final Map<String, Object> context;
    private final ApplicationUser replyTo;
    private final String subjectTemplatePath;
    private final String bodyTemplatePath;

    public MailServiceQueueItemBuilder2(ApplicationUser replyTo, NotificationRecipient recipient, String subjectTemplatePath, String bodyTemplatePath, Map<String, Object> context, String fromName, String fromEmailAddress, Collection<Attachment> attachments, AttachmentManager attachmentManager) {
        this.replyTo = replyTo;
        this.recipient = recipient;
        this.subjectTemplatePath = subjectTemplatePath;
        this.bodyTemplatePath = bodyTemplatePath;
        this.context = context;
        this.attachments = attachments;
        this.attachmentManager = attachmentManager;

        this.fromEmailAddress = fromEmailAddress;
        this.fromName = fromName;
    }

    public EmailBuilder createEmailBuilder(final boolean replyToProject) {
        Issue issue = null;
        String projectEmail = null;

        final Email email = new Email(recipient.getEmail());

        // If the context has an "issue" key, its value must be a non-null Issue. The project's
        // email, which may be null, becomes the first From address.
        if (context.containsKey("issue")) {
            issue = (Issue) context.get("issue");
            projectEmail = issue.getProjectObject().getEmail();
            email.setFrom(projectEmail);
        }

        // The explicit from name wins. Otherwise the reply-to user's display name is used, and
        // with neither the name is left unset.
        if (StringUtils.isNotBlank(fromName)) {
            email.setFromName(fromName);
        } else if (replyTo != null) {
            email.setFromName(replyTo.getDisplayName());
        }

        // An explicit address replaces the project From and also becomes the Reply-To. For
        // example, with a blank fromEmailAddress and a replyTo user, From stays the project email
        // and Reply-To is the user's address.
        if (StringUtils.isNotBlank(fromEmailAddress)) {
            email.setFrom(fromEmailAddress);
            email.setReplyTo(fromEmailAddress);
        } else if (replyTo != null) {
            email.setReplyTo(replyTo.getEmailAddress());
        }

        // This overrides any Reply-To set above. The project email is used first, then the default
        // SMTP server's default From, and with no server configured an IllegalArgumentException is
        // thrown.
        if (replyToProject) {
            if (StringUtils.isNotBlank(projectEmail)) {
                email.setReplyTo(projectEmail);
            } else {
                final SMTPMailServer mailServer = MailFactory.getServerManager().getDefaultSMTPMailServer();
                if (mailServer != null) {
                    email.setReplyTo(mailServer.getDefaultFrom());
                } else {
                    throw new IllegalArgumentException(ErrorCollectionUtils.buildErrorMessage(null, "Could not send notification email because mail server is not configured"));
                }
            }
        }

        final EmailBuilder emailBuilder;
        if (issue != null) {
            // An issue event is built for the templates, with empty parameters, replyTo as the
            // user and event type id 0.
            final IssueEvent issueEvent = new IssueEvent(issue, Maps.newHashMap(), replyTo, 0L);
            emailBuilder = new EmailBuilder(email, recipient, issueEvent);
        } else {
            emailBuilder = new EmailBuilder(email, recipient);
        }

        emailBuilder
                .withSubjectFromFile(subjectTemplatePath)
                .withBodyFromFile(bodyTemplatePath)
                .addParameters(context);

        // The attachments collection must not be null. buildBodyPart returns null when an
        // attachment cannot be read, and that null is passed to addAttachment as it is.
        for (Attachment attachment : attachments) {
            emailBuilder.addAttachment(new MailAttachmentsManager2.AttachmentFileMailAttachment(attachment,
                    attachmentManager).buildBodyPart());
        }

        return emailBuilder;
    }

}
