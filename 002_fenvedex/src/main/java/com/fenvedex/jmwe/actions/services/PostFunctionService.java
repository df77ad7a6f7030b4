/*
 * Declares operations on the post functions attached to actions, which are kept both as live rows
 * and as draft rows. Callers can read, save, copy, reorder and delete them, render a draft's HTML,
 * and find live post functions that use shared actions.
 */
package com.fenvedex.jmwe.actions.services;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowModuleDescriptor;
import com.fenvedex.jmwe.actions.models.ActionType;
import com.fenvedex.jmwe.actions.models.PostFunctionModel;
import com.fenvedex.jmwe.actions.storage.ActionTO;
import com.fenvedex.jmwe.actions.storage.DraftPostFunctionTO;
import com.fenvedex.jmwe.actions.storage.PostFunctionTO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface PostFunctionService {
    DraftPostFunctionTO getDraftPostFunction(String draftPostFunctionId);

    void deleteDraftPostFunction(DraftPostFunctionTO draftPostFunction);

    String getPostFunctionHtml(DraftPostFunctionTO draftPostFunction, String action);

    /**
     * One overload saves from draft rows and the other from models; promoteDraft and duplicate use
     * the model form.
     */
    void savePostFunctions(ActionTO action, List<DraftPostFunctionTO> draftPostFunctions);

    void savePostFunctions(ActionTO action, Collection<PostFunctionModel> postFunctions);

    void copyPostFunctionsToDraft(List<PostFunctionModel> postFunctionModels, ActionTO actionTO);
    void deletePostFunctions(List<PostFunctionTO> postFunctions);

    /**
     * In EventBasedActionStorageServiceImpl, isDraft is true when action is a draft row and false
     * when it is a live row.
     */
    void upsert(PostFunctionModel postFunction, ActionTO action, boolean isDraft);
    void upsertDraft(PostFunctionModel postFunction, ActionType actionType, String actionId);

    void updateDraftPostFunction(Map parameters, DraftPostFunctionTO postFunction, AbstractWorkflowModuleDescriptor descriptor);

    void updatePostFunctionPosition(String draftPostFunctionId, int newPosition);

    List<DraftPostFunctionTO> getDraftPostFunctions(String actionId);
    void deleteDraftPostFunctions(List<DraftPostFunctionTO> postFunctions);
    /**
     * Looks for usages of shared actions within the post functions of actions
     *
     * @return a list containing the post functions that use shared actions
     */
    List<PostFunctionTO> getSharedActionsPFUsageInActionsList();

}
