/*
 * Describes one place where a shared extension is used: either an action name and type, or a
 * workflow name with a transition id and name. addLocationEntries groups such lists per key and
 * Location. Fields are package-visible and mutable through setters.
 */
package com.fenvedex.jmwe.sharedextensions.models;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class SharedExtensionUsage {
    String actionName;
    String actionType;
    String wfName;
    int transId;
    String transName;

    public enum Location {
        TRANSITION, SHARED_EXTENSION, EVENT_BASED_ACTION, SCHEDULED_ACTION
    }

    /**
     * Used by Jackson and sets all five fields.
     */
    @JsonCreator
    public SharedExtensionUsage(@JsonProperty("actionName") String actionName, @JsonProperty("actionType") String actionType,
                                @JsonProperty("wfName") String wfName, @JsonProperty("transId") int transId, @JsonProperty("transName") String transName) {
        this.actionName = actionName;
        this.actionType = actionType;
        this.wfName = wfName;
        this.transId = transId;
        this.transName = transName;
    }

    /**
     * Leaves the workflow fields null and transId zero.
     */
    public SharedExtensionUsage(String actionName, String actionType) {
        this.actionName = actionName;
        this.actionType = actionType;
    }

    /**
     * Leaves actionName and actionType null.
     */
    public SharedExtensionUsage(String wfName, int transId, String transName) {
        this.wfName = wfName;
        this.transId = transId;
        this.transName = transName;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getWfName() {
        return wfName;
    }

    public void setWfName(String wfName) {
        this.wfName = wfName;
    }

    public int getTransId() {
        return transId;
    }

    public void setTransId(int transId) {
        this.transId = transId;
    }

    public String getTransName() {
        return transName;
    }

    public void setTransName(String transName) {
        this.transName = transName;
    }

    /**
     * Creates an inner HashMap the first time a key is seen, then stores usages under location,
     * replacing rather than merging any list already there. Example: calls for key "a" with
     * TRANSITION and then SCHEDULED_ACTION give "a" two entries; a second TRANSITION call
     * overwrites the first list.
     */
    public static void addLocationEntries(Map<String, Map<Location, List<SharedExtensionUsage>>> sharedActionToUsageMap,
                                          Location location, String key, List<SharedExtensionUsage> usages) {
        if (!sharedActionToUsageMap.containsKey(key)) {
            sharedActionToUsageMap.put(key, new HashMap<>());
        }
        sharedActionToUsageMap.get(key).put(location, usages);

    }
}
