// Stand-in for Jira's AbstractIssueTabPanel3 (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugin.issuetabpanel;

/** Keeps the panel's module descriptor, which the host hands over once the panel is created. */
public abstract class AbstractIssueTabPanel3 implements IssueTabPanel3 {
    protected IssueTabPanelModuleDescriptor descriptor;

    @Override
    public void init(IssueTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }
}
