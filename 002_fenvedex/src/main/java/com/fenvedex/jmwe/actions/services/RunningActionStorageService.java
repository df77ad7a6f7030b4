package com.fenvedex.jmwe.actions.services;

import com.fenvedex.jmwe.actions.models.RunningActionType;
import com.fenvedex.jmwe.actions.storage.RunningActionTO;

import java.util.Date;
import java.util.List;

/**
 * Tracks the run state of actions, with one stored row per action id holding status, issue count,
 * times and error.
 */
public interface RunningActionStorageService {

    /**
     * Get the Action status; it may not be found if the action is not running.
     * @return the action status or NULL if not found
     */
    RunningActionType getActionStatus(String actionId);

    /**
     * Store a new running action information in DB
     */
    void recordActionStart(String actionId, RunningActionType runningActionType, int nbIssues, Date startTime);

    /**
     * Update existing running action info when stopping the Action treatment.
     */
    void recordActionStop(String actionId, RunningActionType runningActionType, Date endTime, String error);

    /**
     * Delete the stored status of an Action using its actionId
     */
    void deleteActionStatus(String actionId);
    
    /**
     * Get full details of all stored running Actions
     */
    List<RunningActionTO> getRunningActionDetails();
}
