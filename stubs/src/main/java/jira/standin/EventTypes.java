// Stand-in for Jira's EventTypeManager (the plug-in's host): Jira's system issue event types, by id.
package jira.standin;

import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventTypes implements EventTypeManager {
    private final Map<Long, EventType> types = new LinkedHashMap<>();

    public EventTypes() {
        String[] names = {"Issue Created", "Issue Updated", "Issue Assigned", "Issue Resolved", "Issue Closed",
                "Issue Commented", "Issue Reopened", "Issue Deleted", "Issue Moved", "Work Logged on Issue",
                "Work Started on Issue", "Work Stopped on Issue", "Generic Event", "Issue Comment Edited",
                "Issue Worklog Updated", "Issue Worklog Deleted", "Issue Comment Deleted"};
        for (int i = 0; i < names.length; i++) {
            // Only the system types exist here, while Jira also keeps event types that
            // administrators add.
            types.put(i + 1L, new EventType(names[i]));
        }
    }

    /** As Jira, an id that names no event type is refused. */
    @Override
    public EventType getEventType(Long id) {
        EventType type = types.get(id);
        if (type == null) {
            throw new IllegalArgumentException("No event type with id " + id);
        }
        return type;
    }
}
