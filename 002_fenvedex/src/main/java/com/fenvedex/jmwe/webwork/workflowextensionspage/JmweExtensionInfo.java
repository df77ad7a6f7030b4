/*
 * Value holder for one extension placed on a workflow transition. It records where the extension
 * sits (workflow, draft flag, transition, source step names and target status) and how its runs
 * went (error and warning counts). Records are built inside this package and read only through
 * getters.
 */
package com.fenvedex.jmwe.webwork.workflowextensionspage;

import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.Set;

public class JmweExtensionInfo {
    /**
     * Kind of workflow element a record describes, set by the scan that found it.
     */
    @VisibleForTesting
    public enum ExtensionType {POSTFUNCTION, VALIDATOR, CONDITION}

    private final int id;
    private final ExtensionType extensionType;
    private final String extensionName;
    private final int transitionId;
    /**
     * Names of the steps from which the transition can be taken, as supplied by the factory's
     * lookup map; may be null when that map had no entry.
     */
    private final Set<String> fromStatuses;
    /**
     * Name of the status linked to the transition's target step, or the factory's literal when it
     * could not be resolved.
     */
    private final String toStatus;
    private final String transitionName;
    private final String workflowName;
    private final boolean isDraftWorkflow;
    /**
     * Error and warning log counts for this extension; both are zero when it has no extensionId
     * argument.
     */
    private final int errors;
    private final int warnings;
    /**
     * Raw descriptor arguments of the extension, kept as the same map that was passed in.
     */
    private final Map<String, String> args;

    /**
     * Package-private, so only code in this package can create records; each argument goes to its
     * field unchanged.
     */
    JmweExtensionInfo(int id, JmweExtensionInfo.ExtensionType extensionType, String extensionName, int transitionId,
                      Set<String> fromStatuses, String toStatus, String transitionName,
                      String workflowName, boolean draftWorkflow,
                      int errors, int warnings, Map<String, String> args) {
        this.id = id;
        this.extensionType = extensionType;
        this.extensionName = extensionName;
        this.transitionId = transitionId;
        this.fromStatuses = fromStatuses;
        this.toStatus = toStatus;
        this.transitionName = transitionName;
        this.workflowName = workflowName;
        this.isDraftWorkflow = draftWorkflow;
        this.errors = errors;
        this.warnings = warnings;
        this.args = args;
    }

    public int getId() {
        return id;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public boolean isDraftWorkflow() {
        return isDraftWorkflow;
    }

    public String getTransitionName() {
        return transitionName;
    }

    public int getTransitionId() {
        return transitionId;
    }

    public String getExtensionName() {
        return extensionName;
    }

    public ExtensionType getExtensionType() {
        return extensionType;
    }

    public Set<String> getFromStatuses() {
        return fromStatuses;
    }

    public String getToStatus() {
        return toStatus;
    }

    public int getErrors() {
        return errors;
    }

    public int getWarnings() {
        return warnings;
    }

    public Map<String, String> getArgs() {
        return args;
    }
}
