// Stand-in for Jira's EventType (the plug-in's host), written for this project from its callers: the system event ids.
package com.atlassian.jira.event.type;

public class EventType {
    public static final Long ISSUE_CREATED_ID = 1L;
    public static final Long ISSUE_UPDATED_ID = 2L;

    private final String name;

    public EventType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
