// Stand-in for Jira's OrderableField (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.fields;

public interface OrderableField extends ConfigurableField {
}
