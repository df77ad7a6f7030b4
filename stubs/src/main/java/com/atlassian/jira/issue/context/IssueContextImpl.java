// Stand-in for Jira's IssueContextImpl (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.context;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

public class IssueContextImpl implements IssueContext {
    private final Long projectId;

    public IssueContextImpl(Long projectId, String issueTypeId) {
        // The issue type id is dropped in this stub, whereas Jira's context keeps it and returns
        // it as its issue type.
        this.projectId = projectId;
    }

    @Override
    public Project getProjectObject() {
        return projectId == null ? null : ComponentAccessor.getComponent(ProjectManager.class).getProjectObj(projectId);
    }
}
