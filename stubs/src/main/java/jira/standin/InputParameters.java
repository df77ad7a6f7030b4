// Stand-in for Jira's IssueInputParameters (the plug-in's host), written for this project from its callers.
package jira.standin;

import com.atlassian.jira.issue.IssueFieldConstants;
import com.atlassian.jira.issue.IssueInputParameters;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** The values of a create, edit or transition as a form sends them: text values by field id. */
public class InputParameters implements IssueInputParameters {
    private final Map<String, String[]> params = new LinkedHashMap<>();
    private String comment;
    boolean retainExistingValues = true;

    private InputParameters put(String fieldId, String... values) {
        if (values == null || values.length == 0 || values.length == 1 && values[0] == null) {
            params.put(fieldId, new String[0]);
        } else {
            params.put(fieldId, values);
        }
        return this;
    }

    @Override
    public IssueInputParameters setProjectId(Long projectId) {
        return put(IssueFieldConstants.PROJECT, projectId == null ? null : projectId.toString());
    }

    @Override
    public Long getProjectId() {
        String[] value = params.get(IssueFieldConstants.PROJECT);
        return value == null || value.length == 0 ? null : Long.valueOf(value[0]);
    }

    @Override
    public IssueInputParameters setIssueTypeId(String issueTypeId) {
        return put(IssueFieldConstants.ISSUE_TYPE, issueTypeId);
    }

    @Override
    public String getIssueTypeId() {
        String[] value = params.get(IssueFieldConstants.ISSUE_TYPE);
        return value == null || value.length == 0 ? null : value[0];
    }

    @Override
    public IssueInputParameters addCustomFieldValue(String fieldId, String... values) {
        return put(fieldId, values);
    }

    @Override
    public IssueInputParameters setComment(String comment) {
        this.comment = comment;
        return this;
    }

    /**
     * The role or group that should limit who sees the comment is dropped here; Jira's
     * IssueInputParameters keeps it as the comment's visibility.
     */
    @Override
    public IssueInputParameters setComment(String comment, Long projectRoleId) {
        this.comment = comment;
        return this;
    }

    @Override
    public IssueInputParameters setComment(String comment, String groupId) {
        this.comment = comment;
        return this;
    }

    @Override
    public String getCommentValue() {
        return comment;
    }

    /** The stand-in shows no screens: every field given is applied. */
    @Override
    public IssueInputParameters setSkipScreenCheck(boolean skipScreenCheck) {
        return this;
    }

    public IssueInputParameters setRetainExistingValuesWhenParameterNotProvided(boolean retain) {
        this.retainExistingValues = retain;
        return this;
    }

    @Override
    public IssueInputParameters setRetainExistingValuesWhenParameterNotProvided(boolean retain, boolean onlyValidate) {
        return setRetainExistingValuesWhenParameterNotProvided(retain);
    }

    /** The stand-in has no field default values to apply. */
    @Override
    public IssueInputParameters setApplyDefaultValuesWhenParameterNotProvided(boolean applyDefaults) {
        return this;
    }

    @Override
    public Map<String, String[]> getActionParameters() {
        return params;
    }

    @Override
    public String toString() {
        return params.entrySet().stream().map(e -> e.getKey() + "=" + Arrays.toString(e.getValue()))
                .collect(Collectors.joining(", "));
    }
}
