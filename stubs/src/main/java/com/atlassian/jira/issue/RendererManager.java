// Stand-in for Jira's RendererManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

public interface RendererManager {
    JiraRendererPlugin getRendererForField(FieldLayoutItem fieldLayoutItem);

    JiraRendererPlugin getRendererForType(String rendererType);
}
