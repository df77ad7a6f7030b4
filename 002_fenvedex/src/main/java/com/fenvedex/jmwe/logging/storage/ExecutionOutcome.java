/*
 * The three outcome values stored in an execution log's outcome column.
 */
package com.fenvedex.jmwe.logging.storage;

public enum ExecutionOutcome {
    SUCCESS, FAILURE, WARNING
}
