/*
 * Declares storage for shared validators on top of the generic extension storage: listing with
 * optional skipping of usages and conditions, and creating or extending a shared validator from
 * the validator at one position on a workflow transition.
 */
package com.fenvedex.jmwe.sharedextensions.services;

import com.fenvedex.jmwe.sharedextensions.models.SharedValidatorModel;

import java.util.List;

public interface SharedValidatorStorageService extends WorkflowExtensionStorageService<SharedValidatorModel, Integer> {
    List<SharedValidatorModel> listAll(boolean skipUsages, boolean skipConditions);
    SharedValidatorModel createFromWorkflowExtension(
            String name,
            String workflowName,
            boolean isDraft,
            int transition,
            int position
    );
    SharedValidatorModel addFromWorkflowExtension(
            int sharedExtensionId,
            String workflowName,
            boolean isDraft,
            int transition,
            int position
    );
}
