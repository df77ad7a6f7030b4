// Stand-in for Jira's Attachment (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.attachment;

public interface Attachment {
    Long getId();

    String getFilename();

    String getMimetype();
}
