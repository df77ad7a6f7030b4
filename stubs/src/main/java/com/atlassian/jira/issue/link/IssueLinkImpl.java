// Stand-in for Jira's IssueLinkImpl (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;

import java.sql.Timestamp;
import java.util.Objects;

import org.ofbiz.core.entity.GenericValue;

/** A link read from its row (id, linktype, source, destination, sequence). */
public class IssueLinkImpl implements IssueLink {
    private final GenericValue genericValue;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final IssueManager issueManager;

    public IssueLinkImpl(GenericValue genericValue, IssueLinkTypeManager issueLinkTypeManager, IssueManager issueManager) {
        this.genericValue = genericValue;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.issueManager = issueManager;
    }

    @Override
    public Long getId() {
        return genericValue.getLong("id");
    }

    @Override
    public Long getLinkTypeId() {
        return genericValue.getLong("linktype");
    }

    @Override
    public Long getSourceId() {
        return genericValue.getLong("source");
    }

    @Override
    public Long getDestinationId() {
        return genericValue.getLong("destination");
    }

    @Override
    public Long getSequence() {
        return genericValue.getLong("sequence");
    }

    @Override
    public IssueLinkType getIssueLinkType() {
        return issueLinkTypeManager.getIssueLinkType(getLinkTypeId());
    }

    @Override
    public Issue getSourceObject() {
        return issueManager.getIssueObject(getSourceId());
    }

    @Override
    public Issue getDestinationObject() {
        return issueManager.getIssueObject(getDestinationId());
    }

    @Override
    public boolean isSystemLink() {
        return getIssueLinkType().isSystemLinkType();
    }

    @Override
    public String getString(String name) {
        return genericValue.getString(name);
    }

    @Override
    public Timestamp getTimestamp(String name) {
        return genericValue.getTimestamp(name);
    }

    @Override
    public Long getLong(String name) {
        return genericValue.getLong(name);
    }

    @Override
    public GenericValue getGenericValue() {
        return genericValue;
    }

    @Override
    public void store() {
        throw new UnsupportedOperationException("links are stored through the IssueLinkManager");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IssueLinkImpl && Objects.equals(getId(), ((IssueLinkImpl) o).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public String toString() {
        return getSourceId() + " -[" + getLinkTypeId() + "]-> " + getDestinationId();
    }
}
