// Stand-in for Jira's MailAttachmentsManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.mail.util;

public interface MailAttachmentsManager {
    String removeBaseUrl(String url);

    String addAttachmentAndReturnCid(MailAttachment mailAttachment);
}
