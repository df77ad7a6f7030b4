// Stand-in for Jira's IssueFieldConstants (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue;

/** The ids of the system fields. */
public interface IssueFieldConstants {
    String PROJECT = "project";
    String ISSUE_TYPE = "issuetype";
    String ISSUE_KEY = "issuekey";
    String SUMMARY = "summary";
    String DESCRIPTION = "description";
    String ENVIRONMENT = "environment";
    String ASSIGNEE = "assignee";
    String REPORTER = "reporter";
    String CREATOR = "creator";
    String CREATED = "created";
    String UPDATED = "updated";
    String DUE_DATE = "duedate";
    String RESOLUTION_DATE = "resolutiondate";
    String STATUS = "status";
    String PRIORITY = "priority";
    String RESOLUTION = "resolution";
    String LABELS = "labels";
    String COMPONENTS = "components";
    String FIX_FOR_VERSIONS = "fixVersions";
    String AFFECTED_VERSIONS = "versions";
    String TIMETRACKING = "timetracking";
    String TIME_ORIGINAL_ESTIMATE = "timeoriginalestimate";
    String TIME_ESTIMATE = "timeestimate";
    String TIME_SPENT = "timespent";
    String SECURITY = "security";
    String ISSUE_LINKS = "issuelinks";
    String SUBTASKS = "subtasks";
    String ATTACHMENT = "attachment";
    String COMMENT = "comment";
    String VOTES = "votes";
    String WATCHES = "watches";
}
