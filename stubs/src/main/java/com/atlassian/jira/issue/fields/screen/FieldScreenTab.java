// Stand-in for Jira's FieldScreenTab (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

public interface FieldScreenTab {
    List<FieldScreenLayoutItem> getFieldScreenLayoutItems();
}
