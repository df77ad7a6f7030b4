// Stand-in for Jira's ApplicationRoleManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;

import io.atlassian.fugue.Option;

public interface ApplicationRoleManager {
    Option<ApplicationRole> getRole(ApplicationKey key);
}
