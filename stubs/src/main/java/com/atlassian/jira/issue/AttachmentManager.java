// Stand-in for Jira's AttachmentManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;

import java.util.List;

public interface AttachmentManager {
    Attachment getAttachment(Long id);

    List<Attachment> getAttachments(Issue issue);
}
