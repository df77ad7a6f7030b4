// Stand-in for Jira's IssueLink (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;

import java.sql.Timestamp;

import org.ofbiz.core.entity.GenericValue;

public interface IssueLink {
    Long getId();

    Long getLinkTypeId();

    Long getSourceId();

    Long getDestinationId();

    Long getSequence();

    IssueLinkType getIssueLinkType();

    Issue getSourceObject();

    Issue getDestinationObject();

    boolean isSystemLink();

    String getString(String name);

    Timestamp getTimestamp(String name);

    Long getLong(String name);

    GenericValue getGenericValue();

    void store();
}
