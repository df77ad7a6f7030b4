// Stand-in for Jira's ProjectManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager {
    Project getProjectObj(Long id);

    Project getProjectByCurrentKey(String key);

    List<Project> getProjectObjects();
}
