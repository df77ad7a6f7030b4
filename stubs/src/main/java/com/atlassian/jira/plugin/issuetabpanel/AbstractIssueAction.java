// Stand-in for Jira's AbstractIssueAction (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.HashMap;
import java.util.Map;

/** An issue action rendered by its panel's "view" resource with the velocity parameters the action fills in. */
public abstract class AbstractIssueAction implements IssueAction {
    protected final IssueTabPanelModuleDescriptor descriptor;

    public AbstractIssueAction(IssueTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public String getHtml() {
        Map<String, Object> params = new HashMap<>();
        populateVelocityParams(params);
        return descriptor.getHtml("view", params);
    }

    protected abstract void populateVelocityParams(Map params);

    @Override
    public boolean isDisplayActionAllTab() {
        return false;
    }
}
