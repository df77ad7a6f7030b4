// Stand-in for Jira's EventTypeManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.event.type;

public interface EventTypeManager {
    EventType getEventType(Long id);
}
