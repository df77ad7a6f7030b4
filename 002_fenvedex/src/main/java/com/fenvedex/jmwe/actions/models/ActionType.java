/*
 * Three constants naming the kinds of action; they carry no fields or behaviour.
 */
package com.fenvedex.jmwe.actions.models;

public enum ActionType {
    SHARED,
    EVENT,
    SCHEDULED;
}
