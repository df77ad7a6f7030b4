/*
 * Declares cached reads of an action and of the action ID list for a type, plus hooks that storage
 * code calls after an action is created, updated or deleted.
 */
package com.fenvedex.jmwe.actions.services;

import com.fenvedex.jmwe.actions.models.ActionModel;
import com.fenvedex.jmwe.actions.models.ActionType;

import java.util.List;

public interface ActionManager {
    public ActionModel getActionFromCache(String actionId, ActionType actionType);
    public List<String> getActionIdListFromCache(ActionType actionType);
    public void actionUpdated(String actionId,ActionType actionType);
    public void actionCreated(ActionType actionType);
    public void actionDeleted(String actionId,ActionType actionType);
}
