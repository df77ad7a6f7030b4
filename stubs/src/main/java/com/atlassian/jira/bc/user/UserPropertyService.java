// Stand-in for Jira's UserPropertyService (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.bc.user;

import com.atlassian.jira.entity.property.EntityPropertyService;

public interface UserPropertyService extends EntityPropertyService<com.atlassian.jira.user.ApplicationUser> {
}
