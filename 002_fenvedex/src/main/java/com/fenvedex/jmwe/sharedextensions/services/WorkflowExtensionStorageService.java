/*
 * Generic storage contract for workflow extensions: id lookup, upsert, deletion, listing, draft
 * promotion and duplication.
 */
package com.fenvedex.jmwe.sharedextensions.services;

import java.util.List;
import java.util.Optional;

public interface WorkflowExtensionStorageService<T, ID> {
    Optional<T> findById(ID id);
    T getById(ID id);
    T upsert(T t);
    void deleteById(ID id);
    List<T> listAll();
    void promoteDraft(ID id);
    void duplicate(ID id);
}
