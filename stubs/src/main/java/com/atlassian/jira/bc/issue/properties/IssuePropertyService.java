// Stand-in for Jira's IssuePropertyService (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.bc.issue.properties;

import com.atlassian.jira.entity.property.EntityPropertyService;

public interface IssuePropertyService extends EntityPropertyService<com.atlassian.jira.issue.Issue> {
}
