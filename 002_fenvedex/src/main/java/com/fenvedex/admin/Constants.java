package com.fenvedex.admin;

/**
 * The synthetic event ids of event-based actions: events that Jira has no event type for. They are 0 or negative,
 * apart from Jira's event type ids (all positive), which is how the pages tell them apart.
 */
public class Constants {
    /**
     * Synthetic ids count down from 0; a new one must take the next unused negative id so it never
     * meets a Jira event type id.
     */
    public static final Long EVENT_ISSUE_TRANSITIONED_ID = 0L;
    public static final Long EVENT_ISSUE_FIELD_UPDATED_ID = -1L;
    public static final Long EVENT_ISSUE_WATCHER_ADDED_ID = -2L;
    public static final Long EVENT_ISSUE_WATCHER_DELETED_ID = -3L;
}
