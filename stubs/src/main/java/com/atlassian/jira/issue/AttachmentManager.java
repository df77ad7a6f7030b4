// Stand-in for Jira's AttachmentManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.util.io.InputStreamConsumer;

import java.io.IOException;
import java.util.List;

public interface AttachmentManager {
    Attachment getAttachment(Long id);

    <T> T streamAttachmentContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException;

    List<Attachment> getAttachments(Issue issue);
}
