// Stand-in for Jira's EventDispatchOption (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.event.type;

/** Which issue event (if any) a change publishes. */
public final class EventDispatchOption {
    public static final EventDispatchOption DO_NOT_DISPATCH = new EventDispatchOption(null);
    public static final EventDispatchOption ISSUE_CREATED = new EventDispatchOption(1L);
    public static final EventDispatchOption ISSUE_UPDATED = new EventDispatchOption(2L);
    public static final EventDispatchOption ISSUE_DELETED = new EventDispatchOption(8L);

    private final Long eventTypeId;

    private EventDispatchOption(Long eventTypeId) {
        this.eventTypeId = eventTypeId;
    }

    public static class Factory {
        public static EventDispatchOption get(Long eventTypeId) {
            return new EventDispatchOption(eventTypeId);
        }
    }

    public boolean isEventBeingSent() {
        return eventTypeId != null;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }
}
