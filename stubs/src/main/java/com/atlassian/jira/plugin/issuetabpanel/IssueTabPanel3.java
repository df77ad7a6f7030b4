// Stand-in for Jira's IssueTabPanel3 (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.List;

/** What the issue page calls on an issue tab panel module. */
public interface IssueTabPanel3 {
    void init(IssueTabPanelModuleDescriptor descriptor);

    boolean showPanel(ShowPanelRequest request);

    List<IssueAction> getActions(GetActionsRequest request);
}
