// Stand-in for Jira's ApplicationRole (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.application;

import com.atlassian.crowd.embedded.api.Group;

import java.util.Set;

public interface ApplicationRole {
    Set<Group> getGroups();
}
