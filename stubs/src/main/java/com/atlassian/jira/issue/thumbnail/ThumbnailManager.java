// Stand-in for Jira's ThumbnailManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.thumbnail;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.util.io.InputStreamConsumer;

import java.io.IOException;

public interface ThumbnailManager {
    <T> T streamThumbnailContent(Attachment attachment, InputStreamConsumer<T> consumer) throws IOException;
}
