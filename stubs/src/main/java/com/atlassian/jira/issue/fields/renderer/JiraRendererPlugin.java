// Stand-in for Jira's JiraRendererPlugin (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields.renderer;

public interface JiraRendererPlugin {
    String render(String value, IssueRenderContext context);
}
