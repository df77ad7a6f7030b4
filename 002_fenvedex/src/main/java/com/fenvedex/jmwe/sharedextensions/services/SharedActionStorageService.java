/*
 * Declares storage for shared actions keyed by String ids, adding to the generic extension storage
 * draft lookups and deletion, listing with optional usages and post-functions, and building shared
 * actions from a post-function already on a workflow transition.
 */
package com.fenvedex.jmwe.sharedextensions.services;

import com.fenvedex.jmwe.sharedextensions.models.SharedActionModel;

import java.util.List;
import java.util.Optional;

public interface SharedActionStorageService extends WorkflowExtensionStorageService<SharedActionModel, String> {

    SharedActionModel getById(String id, boolean withUsages);

    SharedActionModel getDraftById(String id);

    Optional<SharedActionModel> findById(String id, boolean withUsages);

    Optional<SharedActionModel> findDraftById(String id);

    void deleteDraftById(String id);

    List<SharedActionModel> listAll(boolean withUsages, boolean skipPostFunctions);

    SharedActionModel createFromWorkflowExtension(String name, String workflowName, boolean isDraft, int transition, int position);

    SharedActionModel addFromWorkflowExtension(String sharedExtensionId, String workflowName, boolean isDraft, int transition, int position);
}
