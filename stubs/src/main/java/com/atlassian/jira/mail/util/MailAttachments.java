// Stand-in for Jira's MailAttachments (the plug-in's host), written for this project from its callers: an issue
// attachment (or its thumbnail) streamed into an inline mail body part.
package com.atlassian.jira.mail.util;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.util.io.InputStreamConsumer;

import java.io.IOException;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

public class MailAttachments {
    private interface ContentStreamer {
        DataHandler stream(InputStreamConsumer<DataHandler> consumer) throws IOException;
    }

    public static MailAttachment newMailAttachmentByStreamingFromAttachmentManager(Attachment attachment, AttachmentManager attachmentManager) {
        return inline(attachment, consumer -> attachmentManager.streamAttachmentContent(attachment, consumer));
    }

    public static MailAttachment newMailAttachmentByStreamingFromThumbnailManager(Attachment attachment, ThumbnailManager thumbnailManager) {
        return inline(attachment, consumer -> thumbnailManager.streamThumbnailContent(attachment, consumer));
    }

    private static MailAttachment inline(Attachment attachment, ContentStreamer streamer) {
        return new MailAttachment() {
            @Override
            public BodyPart buildBodyPart() {
                try {
                    MimeBodyPart part = new MimeBodyPart();
                    part.setDataHandler(streamer.stream(in -> new DataHandler(new ByteArrayDataSource(in, attachment.getMimetype()))));
                    part.setDisposition("inline");
                    part.setFileName(attachment.getFilename());
                    return part;
                } catch (IOException | MessagingException e) {
                    return null;
                }
            }

            @Override
            public String getUniqueName() {
                return "attachment-" + attachment.getId();
            }
        };
    }
}
