/*
 * Declares storage operations on actions held as transfer objects: reading live and draft rows,
 * creating drafts, deleting, listing IDs, loading a model and checking for name clashes.
 */
package com.fenvedex.jmwe.actions.services;

import com.fenvedex.jmwe.actions.models.ActionModel;
import com.fenvedex.jmwe.actions.storage.ActionTO;

import java.util.List;

public interface ActionStorageService {
    ActionTO getAction(String actionId);

    ActionTO createDraftAction(String actionId);
    ActionTO getDraftAction(String actionId);

    void deleteAction(ActionTO draftAction);
    List<String> getActionIdListFromDB();

    ActionModel fetchModelAction(String actionId);

    boolean actionWithSameNameExists(String id, String name);
}
