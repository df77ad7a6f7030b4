// Stand-in for Jira's Issue (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

public interface Issue extends IssueContext {
    Long getId();

    String getKey();

    Long getProjectId();

    Project getProjectObject();

    IssueType getIssueType();

    IssueType getIssueTypeObject();

    String getIssueTypeId();

    String getSummary();

    String getDescription();

    String getEnvironment();

    ApplicationUser getAssignee();

    String getAssigneeId();

    ApplicationUser getReporter();

    String getReporterId();

    ApplicationUser getCreator();

    Timestamp getCreated();

    Timestamp getUpdated();

    Timestamp getDueDate();

    Timestamp getResolutionDate();

    Status getStatus();

    Status getStatusObject();

    String getStatusId();

    Priority getPriority();

    Resolution getResolution();

    String getResolutionId();

    Set<Label> getLabels();

    Collection<ProjectComponent> getComponents();

    Collection<Version> getFixVersions();

    Collection<Version> getAffectedVersions();

    Long getOriginalEstimate();

    Long getEstimate();

    Long getTimeSpent();

    Long getVotes();

    Long getSecurityLevelId();

    Long getWorkflowId();

    Object getCustomFieldValue(CustomField customField);

    Long getParentId();

    Issue getParentObject();

    boolean isSubTask();

    Collection<Issue> getSubTaskObjects();

    Collection<Attachment> getAttachments();
}
