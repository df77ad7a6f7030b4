// Stand-in for Jira's AbstractEvent (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.event;

public abstract class AbstractEvent {
}
