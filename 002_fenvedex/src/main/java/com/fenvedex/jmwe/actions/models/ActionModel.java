package com.fenvedex.jmwe.actions.models;

import java.io.Serializable;
import java.util.Objects;

/** Base of the event-based, scheduled and shared actions: what the execution logs read of an action, its id. */
public abstract class ActionModel implements Serializable {
    private final String id;

    protected ActionModel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(((ActionModel) o).id, id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
