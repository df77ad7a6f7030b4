// Stand-in for Jira's ProjectComponentManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.bc.project.component;

import java.util.Collection;

public interface ProjectComponentManager {
    ProjectComponent getProjectComponent(Long id);

    ProjectComponent findByComponentName(Long projectId, String componentName);

    Collection<ProjectComponent> findAllForProject(Long projectId);

    ProjectComponent create(String name, String description, String lead, long assigneeType, Long projectId);
}
