/*
 * Three states telling whether an action runs on schedule, manually or not at all.
 */
package com.fenvedex.jmwe.actions.models;

public enum RunningActionType {
    SCHEDULED_RUN,
    MANUAL_RUN,
    NOT_RUNNING;
}
