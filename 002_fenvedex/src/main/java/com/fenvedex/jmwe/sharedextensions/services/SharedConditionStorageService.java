/*
 * Declares storage for shared conditions keyed by Integer ids, adding listing with optional usages
 * and children, and building a shared condition from a workflow transition's extension found by a
 * position given as a list of integers.
 */
package com.fenvedex.jmwe.sharedextensions.services;

import com.fenvedex.jmwe.sharedextensions.models.SharedConditionModel;

import java.util.List;

public interface SharedConditionStorageService extends WorkflowExtensionStorageService<SharedConditionModel, Integer> {

    List<SharedConditionModel> listAll(boolean withUsages, boolean skipChildren);

    SharedConditionModel createFromWorkflowExtension(String name, String workflowName, boolean isDraft, int transition, List<Integer> position);

    SharedConditionModel addFromWorkflowExtension(int sharedExtensionId, String workflowName, boolean isDraft, int transition, List<Integer> position);
}
