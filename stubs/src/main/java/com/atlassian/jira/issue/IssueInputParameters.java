// Stand-in for Jira's IssueInputParameters (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue;

import java.util.Map;

/** The field values of an issue create, edit or transition, as the text a form would send (field id -> values). */
public interface IssueInputParameters {
    IssueInputParameters setProjectId(Long projectId);

    Long getProjectId();

    IssueInputParameters setIssueTypeId(String issueTypeId);

    String getIssueTypeId();

    IssueInputParameters addCustomFieldValue(String fieldId, String... values);

    IssueInputParameters setComment(String comment);

    IssueInputParameters setComment(String comment, Long projectRoleId);

    IssueInputParameters setComment(String comment, String groupId);

    String getCommentValue();

    IssueInputParameters setSkipScreenCheck(boolean skipScreenCheck);

    IssueInputParameters setRetainExistingValuesWhenParameterNotProvided(boolean retain, boolean onlyValidate);

    IssueInputParameters setApplyDefaultValuesWhenParameterNotProvided(boolean applyDefaults);

    /** Every value given, by field id. */
    Map<String, String[]> getActionParameters();
}
