// Stand-in for Jira's TemporaryWebAttachment (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.attachment;

import org.joda.time.DateTime;

public interface TemporaryWebAttachment {
    String getFilename();

    String getContentType();

    long getSize();

    DateTime getCreated();
}
