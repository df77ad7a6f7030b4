// Stand-in for Jira's TemporaryWebAttachmentManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.attachment;

import io.atlassian.fugue.Option;

public interface TemporaryWebAttachmentManager {
    Option<TemporaryWebAttachment> getTemporaryWebAttachment(String temporaryAttachmentId);
}
