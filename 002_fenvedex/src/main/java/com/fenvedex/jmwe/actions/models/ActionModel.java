package com.fenvedex.jmwe.actions.models;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;

/** Base of the event-based, scheduled and shared actions: a named list of post-functions, live or draft. */
@SuperBuilder
@Getter
public abstract class ActionModel implements Serializable {
    private final String id;
    private final String name;
    private final String description;
    /**
     * The list can be replaced after building, so validate checks the current list, not the one
     * built with.
     */
    @Setter
    private List<PostFunctionModel> postFunctions;
    private final boolean stopAtErrors;
    private final boolean isDraft;
    /** The draft's id, when the live action being edited has one. */
    @Setter
    private String draftId;

    /**
     * Leaves draftId null; it is set separately when the action has a draft.
     */
    protected ActionModel(String id, String name, String description, List<PostFunctionModel> postFunctions,
                          boolean stopAtErrors, boolean isDraft) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.postFunctions = postFunctions;
        this.stopAtErrors = stopAtErrors;
        this.isDraft = isDraft;
    }

    /**
     * Rejects a null, empty or whitespace-only name and a null or empty list. The post-functions
     * themselves are not checked here.
     */
    public void validate() {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Name cannot be empty");
        }
        if (postFunctions == null || postFunctions.isEmpty()) {
            throw new IllegalArgumentException("At least one post-function must be configured");
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equal only within the same concrete class and by id alone. Two instances with null ids
        // are equal, and hashCode gives null 0, consistently.
        return o != null && o.getClass() == getClass() && Objects.equals(((ActionModel) o).id, id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
