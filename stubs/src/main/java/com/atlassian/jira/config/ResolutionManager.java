// Stand-in for Jira's ResolutionManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.resolution.Resolution;

import java.util.List;

public interface ResolutionManager {
    Resolution getResolution(String id);

    Resolution getResolutionByName(String name);

    List<Resolution> getResolutions();
}
