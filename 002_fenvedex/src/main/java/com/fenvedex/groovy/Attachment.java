package com.fenvedex.groovy;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.TemporaryWebAttachment;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;

import org.ofbiz.core.entity.GenericValue;

/**
 * Jira attachment view over an upload that is still a TemporaryWebAttachment. File details come
 * from the upload, and issue and author come from the constructor, not from the stored record.
 */
public class Attachment extends com.atlassian.jira.issue.attachment.Attachment {

    private TemporaryWebAttachment temporaryWebAttachment;
    private Issue issue;
    private ApplicationUser author;

    public Attachment(IssueManager issueManager, GenericValue genericValue,
                      TemporaryWebAttachment temporaryWebAttachment, ApplicationUser author,
                      Issue issue) {
        super(issueManager, genericValue);
        this.temporaryWebAttachment = temporaryWebAttachment;
        this.issue = issue;
        this.author = author;
    }

    public Issue getIssueObject() {
        return this.issue;
    }

    public Issue getIssue() {
        return getIssueObject();
    }

    /**
     * Needs a non-null issue, or this throws NullPointerException.
     */
    public Long getIssueId() {
        return getIssue().getId();
    }

    /**
     * Always null; nothing here supplies an id.
     */
    @Override
    public Long getId() {
        return null;
    }

    @Override
    public String getMimetype() {
        return temporaryWebAttachment.getContentType();
    }

    @Override
    public String getFilename() {
        return temporaryWebAttachment.getFilename();
    }

    /**
     * Converts the upload's creation instant to a Timestamp through epoch milliseconds, so only
     * the instant is kept and the time zone is dropped.
     */
    public Timestamp getCreated() {
        return new Timestamp(temporaryWebAttachment.getCreated().getMillis());
    }

    @Override
    public Long getFilesize() {
        return temporaryWebAttachment.getSize();
    }

    /**
     * getAuthor and getAuthorKey need the author passed to the constructor to be non-null.
     */
    public String getAuthor() {
        return author.getName();
    }

    public String getAuthorKey() {
        return author.getKey();
    }

    public ApplicationUser getAuthorObject() {
        return this.author;
    }
}
