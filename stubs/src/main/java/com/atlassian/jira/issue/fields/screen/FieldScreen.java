// Stand-in for Jira's FieldScreen (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

public interface FieldScreen {
    List<FieldScreenTab> getTabs();
}
