/*
 * Tracks the progress of running actions in one ActiveObjects table keyed by action id.
 * recordActionStart creates or reuses the row and sets the status, issue count and start time.
 * recordActionStop only updates an existing row, so it has an effect only after a start. Rows stay
 * until deleteActionStatus removes them.
 */
package com.fenvedex.jmwe.actions.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.fenvedex.jmwe.actions.models.RunningActionType;
import com.fenvedex.jmwe.actions.storage.RunningActionTO;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

public class RunningActionStorageServiceImpl implements RunningActionStorageService {

    private final ActiveObjects ao;

    public RunningActionStorageServiceImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public RunningActionType getActionStatus(String actionId) {
        // A blank or null id returns null without querying, which is the same answer as for an
        // action that is not running.
        if (StringUtils.isBlank(actionId)) {
            return null;
        }
        RunningActionTO[] runningActions = ao.find(RunningActionTO.class, Query.select().where(" ID = ? ", actionId));
        if (runningActions.length > 0) {
            return runningActions[0].getStatus();
        }
        return null;
    }

    @Override
    public void recordActionStart(String actionId, RunningActionType runningActionType, int nbIssues, Date startTime) {
        RunningActionTO runningAction = getRunningAction(actionId);
        if (runningAction == null) {
            // The row is created under the action's own id, so restarting an action overwrites its
            // earlier record instead of adding a second one; an earlier end time and error are not
            // cleared here.
            runningAction = ao.create(RunningActionTO.class, new DBParam("ID", actionId));
        }
        runningAction.setStatus(runningActionType);
        runningAction.setNbIssues(nbIssues);
        runningAction.setStartTime(startTime);
        runningAction.save();
    }

    @Override
    public void recordActionStop(String actionId, RunningActionType runningActionType, Date endTime, String error) {
        RunningActionTO runningAction = getRunningAction(actionId);
        if (runningAction != null) {
            runningAction.setStatus(runningActionType);
            runningAction.setEndTime(endTime);
            runningAction.setErrorMessage(error);
            runningAction.save();
        }
    }

    @Override
    public void deleteActionStatus(String actionId) {
        // Deletes by SQL without loading entities; an id with no row removes nothing.
        ao.deleteWithSQL(RunningActionTO.class, "ID = ?", actionId);
    }

    @Override
    public List<RunningActionTO> getRunningActionDetails() {
        // Returns every stored row, finished or not, since the status is not filtered.
        return Arrays.asList(ao.find(RunningActionTO.class));
    }

    private RunningActionTO getRunningAction(String actionId) {
        RunningActionTO[] runningActions = ao.find(RunningActionTO.class, Query.select().where(" ID = ? ", actionId));
        RunningActionTO runningAction = null;
        if (runningActions.length > 0) {
            runningAction = runningActions[0];
        }
        return runningAction;
    }

}
