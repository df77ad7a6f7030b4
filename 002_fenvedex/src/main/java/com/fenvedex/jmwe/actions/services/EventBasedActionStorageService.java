/*
 * Adds draft lookup and draft deletion by ID to the generic workflow extension storage for
 * event-based action models.
 */
package com.fenvedex.jmwe.actions.services;

import com.fenvedex.jmwe.actions.models.EventBasedActionModel;
import com.fenvedex.jmwe.sharedextensions.services.WorkflowExtensionStorageService;

public interface EventBasedActionStorageService extends WorkflowExtensionStorageService<EventBasedActionModel, String> {
    void deleteDraftById(String draftId);
    EventBasedActionModel getDraftById(String draftId);
}
