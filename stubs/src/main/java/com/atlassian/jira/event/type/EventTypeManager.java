// Stand-in for Jira's EventTypeManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.event.type;

import java.util.Collection;

public interface EventTypeManager {
    Collection<EventType> getEventTypes();

    EventType getEventType(Long id);

    boolean isEventTypeExists(Long eventTypeId);
}
