// Stand-in for a Jira issue (MutableIssue) (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One issue as read from the store: its field values by field id (system field ids and custom field ids). Each read
 * hands out a copy, as Jira does; setters record what changed (getModifiedFields) until the issue is stored.
 */
public class StandinIssue implements MutableIssue {
    private final Issues store;
    private Long id;
    private String key;
    private Long projectId;
    private Long parentId;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, ModifiedValue> modified = new LinkedHashMap<>();

    StandinIssue(Issues store) {
        this.store = store;
    }

    StandinIssue copy() {
        StandinIssue copy = new StandinIssue(store);
        copy.id = id;
        copy.key = key;
        copy.projectId = projectId;
        copy.parentId = parentId;
        values.forEach((field, value) -> copy.values.put(field, copyOf(value)));
        return copy;
    }

    private static Object copyOf(Object value) {
        if (value instanceof Set) {
            return new LinkedHashSet<>((Set<?>) value);
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Map) {
            return new LinkedHashMap<>((Map<?, ?>) value);
        }
        return value;
    }

    void assignKey(Long id, String key) {
        this.id = id;
        this.key = key;
    }

    Map<String, Object> values() {
        return values;
    }

    /** Sets one field's value, keeping its value before the first change for the change history. */
    void setStoredValue(String fieldId, Object value) {
        Object old = values.get(fieldId);
        if (Objects.equals(old, value) && !modified.containsKey(fieldId)) {
            return;
        }
        ModifiedValue previous = modified.get(fieldId);
        modified.put(fieldId, new ModifiedValue<>(previous != null ? previous.getOldValue() : old, value));
        if (value == null) {
            values.remove(fieldId);
        } else {
            values.put(fieldId, value);
        }
    }

    /** A field's value as stored, by field id (system or custom). */
    public Object storedValue(String fieldId) {
        return values.get(fieldId);
    }

    @SuppressWarnings("unchecked")
    private <T> Collection<T> collection(String fieldId) {
        Object value = values.get(fieldId);
        return value == null ? new ArrayList<>() : new ArrayList<>((Collection<T>) value);
    }

    // ---- Issue

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Long getProjectId() {
        return projectId;
    }

    @Override
    public Project getProjectObject() {
        return store.projects.getProjectObj(projectId);
    }

    @Override
    public IssueType getIssueType() {
        return (IssueType) storedValue(IssueFieldConstants.ISSUE_TYPE);
    }

    @Override
    public IssueType getIssueTypeObject() {
        return getIssueType();
    }

    @Override
    public String getIssueTypeId() {
        return getIssueType() == null ? null : getIssueType().getId();
    }

    @Override
    public String getSummary() {
        return (String) storedValue(IssueFieldConstants.SUMMARY);
    }

    @Override
    public String getDescription() {
        return (String) storedValue(IssueFieldConstants.DESCRIPTION);
    }

    @Override
    public String getEnvironment() {
        return (String) storedValue(IssueFieldConstants.ENVIRONMENT);
    }

    @Override
    public ApplicationUser getAssignee() {
        return (ApplicationUser) storedValue(IssueFieldConstants.ASSIGNEE);
    }

    @Override
    public String getAssigneeId() {
        return getAssignee() == null ? null : getAssignee().getKey();
    }

    @Override
    public ApplicationUser getReporter() {
        return (ApplicationUser) storedValue(IssueFieldConstants.REPORTER);
    }

    @Override
    public String getReporterId() {
        return getReporter() == null ? null : getReporter().getKey();
    }

    @Override
    public ApplicationUser getCreator() {
        return (ApplicationUser) storedValue(IssueFieldConstants.CREATOR);
    }

    @Override
    public Timestamp getCreated() {
        return (Timestamp) storedValue(IssueFieldConstants.CREATED);
    }

    @Override
    public Timestamp getUpdated() {
        return (Timestamp) storedValue(IssueFieldConstants.UPDATED);
    }

    @Override
    public Timestamp getDueDate() {
        return (Timestamp) storedValue(IssueFieldConstants.DUE_DATE);
    }

    @Override
    public Timestamp getResolutionDate() {
        return (Timestamp) storedValue(IssueFieldConstants.RESOLUTION_DATE);
    }

    @Override
    public Status getStatus() {
        return (Status) storedValue(IssueFieldConstants.STATUS);
    }

    @Override
    public Status getStatusObject() {
        return getStatus();
    }

    @Override
    public String getStatusId() {
        return getStatus() == null ? null : getStatus().getId();
    }

    @Override
    public Priority getPriority() {
        return (Priority) storedValue(IssueFieldConstants.PRIORITY);
    }

    @Override
    public Resolution getResolution() {
        return (Resolution) storedValue(IssueFieldConstants.RESOLUTION);
    }

    @Override
    public String getResolutionId() {
        return getResolution() == null ? null : getResolution().getId();
    }

    @Override
    public Set<Label> getLabels() {
        return new LinkedHashSet<>(this.<Label>collection(IssueFieldConstants.LABELS));
    }

    @Override
    public Collection<ProjectComponent> getComponents() {
        return collection(IssueFieldConstants.COMPONENTS);
    }

    @Override
    public Collection<Version> getFixVersions() {
        return collection(IssueFieldConstants.FIX_FOR_VERSIONS);
    }

    @Override
    public Collection<Version> getAffectedVersions() {
        return collection(IssueFieldConstants.AFFECTED_VERSIONS);
    }

    @Override
    public Long getOriginalEstimate() {
        return (Long) storedValue(IssueFieldConstants.TIME_ORIGINAL_ESTIMATE);
    }

    @Override
    public Long getEstimate() {
        return (Long) storedValue(IssueFieldConstants.TIME_ESTIMATE);
    }

    @Override
    public Long getTimeSpent() {
        return (Long) storedValue(IssueFieldConstants.TIME_SPENT);
    }

    @Override
    public Long getVotes() {
        return (long) store.getVoterUsernames(this).size();
    }

    @Override
    public Long getSecurityLevelId() {
        return (Long) storedValue(IssueFieldConstants.SECURITY);
    }

    /** The issue's OSWorkflow entry, started when the issue was created. */
    @Override
    public Long getWorkflowId() {
        return (Long) values.get(Workflows.WORKFLOW_ID);
    }

    /**
     * Only the stored map is read; Jira's IssueImpl falls back to customField.getValue(issue) for
     * a field not yet loaded.
     */
    @Override
    public Object getCustomFieldValue(CustomField customField) {
        return copyOf(storedValue(customField.getId()));
    }

    @Override
    public Long getParentId() {
        return parentId;
    }

    @Override
    public Issue getParentObject() {
        return parentId == null ? null : store.getIssueObject(parentId);
    }

    @Override
    public boolean isSubTask() {
        return parentId != null;
    }

    @Override
    public Collection<Issue> getSubTaskObjects() {
        return store.subTasksOf(id);
    }

    /** As Jira: the issue's attachments, from the attachment manager. */
    @Override
    public Collection<Attachment> getAttachments() {
        return ComponentAccessor.getAttachmentManager().getAttachments(this);
    }

    // ---- MutableIssue

    public void setProjectId(Long projectId) {
        if (!Objects.equals(this.projectId, projectId)) {
            modified.put(IssueFieldConstants.PROJECT, new ModifiedValue<>(getProjectObject(), store.projects.getProjectObj(projectId)));
            this.projectId = projectId;
        }
    }

    @Override
    public void setIssueType(IssueType issueType) {
        setStoredValue(IssueFieldConstants.ISSUE_TYPE, issueType);
    }

    @Override
    public void setSummary(String summary) {
        setStoredValue(IssueFieldConstants.SUMMARY, summary);
    }

    @Override
    public void setDescription(String description) {
        setStoredValue(IssueFieldConstants.DESCRIPTION, description);
    }

    @Override
    public void setEnvironment(String environment) {
        setStoredValue(IssueFieldConstants.ENVIRONMENT, environment);
    }

    @Override
    public void setAssignee(ApplicationUser assignee) {
        setStoredValue(IssueFieldConstants.ASSIGNEE, assignee);
    }

    @Override
    public void setAssigneeId(String assigneeId) {
        setAssignee(store.users.getUserByKey(assigneeId));
    }

    @Override
    public void setReporter(ApplicationUser reporter) {
        setStoredValue(IssueFieldConstants.REPORTER, reporter);
    }

    @Override
    public void setUpdated(Timestamp updated) {
        values.put(IssueFieldConstants.UPDATED, updated);
    }

    @Override
    public void setDueDate(Timestamp dueDate) {
        setStoredValue(IssueFieldConstants.DUE_DATE, dueDate);
    }

    public void setResolutionDate(Timestamp resolutionDate) {
        setStoredValue(IssueFieldConstants.RESOLUTION_DATE, resolutionDate);
    }

    @Override
    public void setStatus(Status status) {
        setStoredValue(IssueFieldConstants.STATUS, status);
    }

    @Override
    public void setStatusId(String statusId) {
        setStatus(store.constants.getStatus(statusId));
    }

    @Override
    public void setPriority(Priority priority) {
        setStoredValue(IssueFieldConstants.PRIORITY, priority);
    }

    /** As Jira does, setting a resolution sets the resolution date (and clearing it clears the date). */
    @Override
    public void setResolution(Resolution resolution) {
        if (resolution != null && getResolution() == null) {
            setResolutionDate(new Timestamp(System.currentTimeMillis()));
        } else if (resolution == null) {
            setResolutionDate(null);
        }
        setStoredValue(IssueFieldConstants.RESOLUTION, resolution);
    }

    @Override
    public void setResolutionId(String resolutionId) {
        setResolution(store.constants.getResolution(resolutionId));
    }

    @Override
    public void setLabels(Set<Label> labels) {
        setStoredValue(IssueFieldConstants.LABELS, labels == null || labels.isEmpty() ? null : new LinkedHashSet<>(labels));
    }

    @Override
    public void setComponent(Collection<ProjectComponent> components) {
        setStoredValue(IssueFieldConstants.COMPONENTS, components == null || components.isEmpty() ? null : new ArrayList<>(components));
    }

    @Override
    public void setFixVersions(Collection<Version> versions) {
        setStoredValue(IssueFieldConstants.FIX_FOR_VERSIONS, versions == null || versions.isEmpty() ? null : new ArrayList<>(versions));
    }

    @Override
    public void setAffectedVersions(Collection<Version> versions) {
        setStoredValue(IssueFieldConstants.AFFECTED_VERSIONS, versions == null || versions.isEmpty() ? null : new ArrayList<>(versions));
    }

    @Override
    public void setOriginalEstimate(Long estimate) {
        setStoredValue(IssueFieldConstants.TIME_ORIGINAL_ESTIMATE, estimate);
    }

    @Override
    public void setEstimate(Long estimate) {
        setStoredValue(IssueFieldConstants.TIME_ESTIMATE, estimate);
    }

    @Override
    public void setTimeSpent(Long timeSpent) {
        setStoredValue(IssueFieldConstants.TIME_SPENT, timeSpent);
    }

    @Override
    public void setSecurityLevelId(Long securityLevelId) {
        setStoredValue(IssueFieldConstants.SECURITY, securityLevelId);
    }

    @Override
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    @Override
    public void setCustomFieldValue(CustomField customField, Object value) {
        boolean empty = value == null || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof Map && ((Map<?, ?>) value).isEmpty() || "".equals(value);
        setStoredValue(customField.getId(), empty ? null : copyOf(value));
    }

    @Override
    public Map<String, ModifiedValue> getModifiedFields() {
        return modified;
    }

    @Override
    public void resetModifiedFields() {
        modified.clear();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Issue && id != null && id.equals(((Issue) o).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return key;
    }
}
