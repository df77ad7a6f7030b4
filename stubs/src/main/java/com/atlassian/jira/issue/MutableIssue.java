// Stand-in for Jira's MutableIssue (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface MutableIssue extends Issue {
    void setIssueType(IssueType issueType);

    void setSummary(String summary);

    void setDescription(String description);

    void setEnvironment(String environment);

    void setAssignee(ApplicationUser assignee);

    void setAssigneeId(String assigneeId);

    void setReporter(ApplicationUser reporter);

    void setUpdated(Timestamp updated);

    void setDueDate(Timestamp dueDate);

    void setStatus(Status status);

    void setStatusId(String statusId);

    void setPriority(Priority priority);

    void setResolution(Resolution resolution);

    void setResolutionId(String resolutionId);

    void setLabels(Set<Label> labels);

    void setComponent(Collection<ProjectComponent> components);

    void setFixVersions(Collection<Version> versions);

    void setAffectedVersions(Collection<Version> versions);

    void setOriginalEstimate(Long estimate);

    void setEstimate(Long estimate);

    void setTimeSpent(Long timeSpent);

    void setSecurityLevelId(Long securityLevelId);

    void setParentId(Long parentId);

    void setCustomFieldValue(CustomField customField, Object value);

    /** The fields changed since the issue was read (field id -> old and new value). */
    Map<String, ModifiedValue> getModifiedFields();

    void resetModifiedFields();
}
