// Stand-in for Jira's Attachment (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;

import java.sql.Timestamp;

import org.ofbiz.core.entity.GenericValue;

/** An attachment read from its row (id, issue, filename, mimetype, filesize, created, author). */
public class Attachment {
    private final IssueManager issueManager;
    private final GenericValue genericValue;

    public Attachment(IssueManager issueManager, GenericValue genericValue) {
        this.issueManager = issueManager;
        this.genericValue = genericValue;
    }

    public Long getId() {
        return genericValue.getLong("id");
    }

    public Long getIssueId() {
        return genericValue.getLong("issue");
    }

    public Issue getIssue() {
        return issueManager.getIssueObject(getIssueId());
    }

    public String getFilename() {
        return genericValue.getString("filename");
    }

    public String getMimetype() {
        return genericValue.getString("mimetype");
    }

    public Long getFilesize() {
        return genericValue.getLong("filesize");
    }

    public Timestamp getCreated() {
        return genericValue.getTimestamp("created");
    }

    public String getAuthorKey() {
        return genericValue.getString("author");
    }
}
