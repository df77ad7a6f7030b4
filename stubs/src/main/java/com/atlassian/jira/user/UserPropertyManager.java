// Stand-in for Jira's UserPropertyManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;

public interface UserPropertyManager {
    PropertySet getPropertySet(ApplicationUser user);
}
