// Stand-in for Jira's IssueConstant (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue;

public interface IssueConstant {
    String getId();

    String getName();

    String getDescription();

    String getNameTranslation();

    Long getSequence();
}
