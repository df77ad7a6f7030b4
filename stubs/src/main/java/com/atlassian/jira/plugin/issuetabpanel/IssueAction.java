// Stand-in for Jira's IssueAction (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Date;

/** One entry of an issue tab panel. */
public interface IssueAction {
    String getHtml();

    Date getTimePerformed();

    boolean isDisplayActionAllTab();
}
