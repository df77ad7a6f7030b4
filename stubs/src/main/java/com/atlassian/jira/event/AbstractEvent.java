// Stand-in for Jira's AbstractEvent (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.event;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractEvent {
    private final Date time = new Date();
    private final Map<String, Object> params;

    protected AbstractEvent() {
        this(new HashMap<>());
    }

    protected AbstractEvent(Map<String, Object> params) {
        this.params = params;
    }

    public Date getTime() {
        return time;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
