// Stand-in for Jira's ProjectComponent (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.bc.project.component;

import com.atlassian.jira.user.ApplicationUser;

public interface ProjectComponent {
    Long getId();

    String getName();

    Long getProjectId();

    ApplicationUser getComponentLead();

    long getAssigneeType();
}
