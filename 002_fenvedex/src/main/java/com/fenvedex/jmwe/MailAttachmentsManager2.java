/*
 * Turns references to Jira issue attachments in email HTML into MIME parts registered with a mail
 * attachments manager passed on each call. inlineImages rewrites each img src that resolves to an
 * attachment or thumbnail path into the cid the manager returns, and leaves every other src as it
 * was. processInlineAttachments attaches the file behind each @@@Attachment:id@@@ marker and
 * removes the marker, and processAttachments attaches a whole collection. The nested
 * AttachmentFileMailAttachment streams an attachment's content into a body part.
 */
package com.fenvedex.jmwe;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.mail.util.ByteArrayDataSource;
import com.atlassian.jira.mail.util.MailAttachment;
import com.atlassian.jira.mail.util.MailAttachments;
import com.atlassian.jira.mail.util.MailAttachmentsManager;

import java.io.IOException;
import java.util.Collection;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailAttachmentsManager2 {
    /**
     * Group 1 runs from "<img " through "src=" and an optional quote, group 2 is the URL up to
     * whitespace, a quote or ">", and group 3 is the rest of the tag. For example, <img
     * src="/secure/attachment/10/a.png"> splits into <img src=", /secure/attachment/10/a.png and
     * ">. The match is case-sensitive, so <IMG is skipped.
     */
    private static final Pattern IMG_TAG_WITH_SRC_PATTERN = Pattern.compile("(<img .*?src *= *['\"]?)([^\\s'\">]*)(['\"]?.*?>)");
    /**
     * These are used with find(), so the path may have a context prefix.
     * "/jira/secure/thumbnail/42/x.png" yields id 42. At least one character must follow the slash
     * after the id.
     */
    private static final Pattern THUMBNAIL_PATTERN = Pattern.compile("/secure/thumbnail/(\\d+)/.*");
    private static final Pattern IMAGE_ATTACHMENT_PATTERN = Pattern.compile("/secure/attachment/(\\d+)/.*");
    private static final Pattern ATTACHMENT_PATTERN = Pattern.compile("@@@Attachment:(\\d+)@@@");

    private static final Logger log = LoggerFactory.getLogger(MailAttachmentsManager2.class);

    private final AttachmentManager attachmentManager;
    private final ThumbnailManager thumbnailManager;

    public MailAttachmentsManager2(AttachmentManager attachmentManager, ThumbnailManager thumbnailManager) {
        this.attachmentManager = attachmentManager;
        this.thumbnailManager = thumbnailManager;
    }

    public String inlineImages(String html, MailAttachmentsManager mailAttachmentsManager) {
        final Matcher matcher = IMG_TAG_WITH_SRC_PATTERN.matcher(html);

        // Rebuilds the HTML by copying the text between matches. lastMatch marks where the
        // previous tag ended.
        final StringBuilder htmlWithInlineImages = new StringBuilder(html.length());
        int lastMatch = 0;

        while (matcher.find()) {
            htmlWithInlineImages.append(html, lastMatch, matcher.start());
            htmlWithInlineImages.append(matcher.group(1));

            // Only the matched URL is resolved, after removeBaseUrl, so absolute links to this
            // server can match the path patterns.
            final String inlinedImage = getImageUrl(mailAttachmentsManager.removeBaseUrl(matcher.group(2)), mailAttachmentsManager);
            // Only a cid result replaces the src. Otherwise the original group 2 is kept, with its
            // base URL, not the stripped path.
            if (inlinedImage.startsWith("cid:")) {
                htmlWithInlineImages.append(inlinedImage);
            } else {
                htmlWithInlineImages.append(matcher.group(2));
            }

            htmlWithInlineImages.append(matcher.group(3));

            lastMatch = matcher.end();
        }

        htmlWithInlineImages.append(html, lastMatch, html.length());
        return htmlWithInlineImages.toString();
    }

    public String processInlineAttachments(final String html, MailAttachmentsManager mailAttachmentsManager) {
        // Each marker is dropped from the output. The attachment is still registered, but its cid
        // is not written back, so the HTML keeps no reference to it.
        final Matcher matcher = ATTACHMENT_PATTERN.matcher(html);

        final StringBuilder htmlWithAttachments = new StringBuilder(html.length());
        int lastMatch = 0;

        while (matcher.find()) {
            htmlWithAttachments.append(html, lastMatch, matcher.start());

            // The digits come from \d+, so parsing fails only if the id is beyond the long range,
            // which throws NumberFormatException.
            final Attachment attachment = attachmentManager.getAttachment(Long.parseLong(matcher.group(1)));
            mailAttachmentsManager.addAttachmentAndReturnCid(new AttachmentFileMailAttachment(attachment, attachmentManager));

            lastMatch = matcher.end();
        }

        htmlWithAttachments.append(html, lastMatch, html.length());
        return htmlWithAttachments.toString();
    }

    public void processAttachments(Collection<Attachment> attachments, MailAttachmentsManager mailAttachmentsManager) {
        // A null collection is ignored. Each attachment is registered and its cid is logged at
        // debug level.
        if (attachments != null) {
            attachments.stream().forEach(attachment -> {
                log.debug("Adding attachment to email, filename='" + attachment.getFilename() + "', cid=" +
                        mailAttachmentsManager.addAttachmentAndReturnCid(new AttachmentFileMailAttachment(attachment, attachmentManager)));
            });
        }
    }

    public String getImageUrl(final String path, MailAttachmentsManager mailAttachmentsManager) {
        // A path without a leading slash comes back unchanged, so inlineImages keeps the original
        // src.
        if (!path.startsWith("/")) {
            // invalid url? Not possible to inline that
            return path;
        }

        // Thumbnails are checked before full attachments. For example, "/secure/thumbnail/7/a.png"
        // attaches the thumbnail of attachment 7 streamed through the thumbnail manager, while
        // "/secure/attachment/7/a.png" attaches the file itself.
        Matcher matcher = THUMBNAIL_PATTERN.matcher(path);
        if (matcher.find()) {
            final String attachmentId = matcher.group(1);
            final Attachment attachment = attachmentManager.getAttachment(Long.parseLong(attachmentId));
            return mailAttachmentsManager.addAttachmentAndReturnCid(MailAttachments.newMailAttachmentByStreamingFromThumbnailManager(attachment, thumbnailManager));
        } else {
            matcher = IMAGE_ATTACHMENT_PATTERN.matcher(path);
            if (matcher.find()) {
                final String attachmentId = matcher.group(1);
                final Attachment attachment = attachmentManager.getAttachment(Long.parseLong(attachmentId));
                return mailAttachmentsManager.addAttachmentAndReturnCid(MailAttachments.newMailAttachmentByStreamingFromAttachmentManager(attachment, attachmentManager));
            } else {
                // Image URL considered safe. Will be added as a normal URL and fetched (if possible) by the email client
                return path;
            }
        }
    }

    /**
     * Wraps one attachment as a mail part. Equality and hash use only the attachment id, so two
     * wrappers of the same attachment are equal even with different managers.
     */
    public static class AttachmentFileMailAttachment implements MailAttachment {

        private final Attachment attachment;
        private final AttachmentManager attachmentManager;

        public AttachmentFileMailAttachment(Attachment attachment, AttachmentManager attachmentManager) {
            this.attachment = attachment;
            this.attachmentManager = attachmentManager;
        }

        DataHandler getDataHandler() throws IOException {
            // Streams the stored content through the attachment manager into an in-memory data
            // source, labelled with the attachment's MIME type.
            return attachmentManager.streamAttachmentContent(
                    getAttachment(),
                    inputStream -> new DataHandler(new ByteArrayDataSource(inputStream, getAttachment().getMimetype())));
        }

        public Attachment getAttachment() {
            return attachment;
        }

        @Override
        public String getUniqueName() {
            // A fresh random name is made on each call, so repeated calls on the same object never
            // return the same name.
            return String.format("static-%s", UUID.randomUUID().toString());
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final AttachmentFileMailAttachment that = (AttachmentFileMailAttachment) o;

            return attachment.getId().equals(that.attachment.getId());
        }

        @Override
        public int hashCode() {
            return attachment.getId().hashCode();
        }

        @Override
        public BodyPart buildBodyPart() {
            // The disposition is "attachment", not inline. encodeText encodes non-ASCII filenames
            // in MIME header form. A read or MIME failure is logged and returns null instead of
            // throwing.
            try {
                MimeBodyPart bodyPart = new MimeBodyPart();
                bodyPart.setDataHandler(getDataHandler());
                bodyPart.setDisposition("attachment");
                bodyPart.setFileName(MimeUtility.encodeText(attachment.getFilename()));
                return bodyPart;
            } catch (MessagingException e) {
                log.warn(String.format("Cannot add attachment '%s' to email.", attachment.getFilename()));
                return null;
            } catch (IOException e) {
                log.warn(String.format("Cannot read attachment '%s'", attachment.getFilename()));
                return null;
            }
        }

    }

}
