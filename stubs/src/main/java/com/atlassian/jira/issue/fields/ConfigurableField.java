// Stand-in for Jira's ConfigurableField (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields;

public interface ConfigurableField extends Field {
}
