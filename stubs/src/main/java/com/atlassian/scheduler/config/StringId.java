// Stand-in for Atlassian Scheduler's ids (the plug-in's host), written for this project from its callers: a
// non-null string, equal to another id of the same kind with the same string.
package com.atlassian.scheduler.config;

import java.util.Objects;

abstract class StringId {
    private final String id;

    StringId(String id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((StringId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
