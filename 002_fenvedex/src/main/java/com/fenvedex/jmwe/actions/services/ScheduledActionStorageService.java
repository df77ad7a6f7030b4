/*
 * Declares storage for scheduled action models keyed by string id, adding lookup and removal of
 * the draft version by id.
 */
package com.fenvedex.jmwe.actions.services;

import com.fenvedex.jmwe.actions.models.ScheduledActionModel;
import com.fenvedex.jmwe.sharedextensions.services.WorkflowExtensionStorageService;

/**
 * A component providing storage capabilities for Scheduled Actions.
 */
public interface ScheduledActionStorageService extends WorkflowExtensionStorageService<ScheduledActionModel, String> {

    ScheduledActionModel getDraftById(String id);

    void deleteDraftById(String id);
}
