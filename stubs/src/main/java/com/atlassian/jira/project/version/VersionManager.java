// Stand-in for Jira's VersionManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.project.version;

import java.util.Collection;
import java.util.List;

public interface VersionManager {
    Version getVersion(Long id);

    Version getVersion(Long projectId, String versionName);

    List<Version> getVersions(Long projectId);

    Collection<Version> getVersionsArchived(com.atlassian.jira.project.Project project);

    Version createVersion(String name, java.util.Date startDate, java.util.Date releaseDate, String description, Long projectId,
                          Long scheduleAfterVersion, boolean released);
}
