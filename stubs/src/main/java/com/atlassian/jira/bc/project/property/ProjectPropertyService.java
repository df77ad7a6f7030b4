// Stand-in for Jira's ProjectPropertyService (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.bc.project.property;

import com.atlassian.jira.entity.property.EntityPropertyService;

public interface ProjectPropertyService extends EntityPropertyService<com.atlassian.jira.project.Project> {
}
