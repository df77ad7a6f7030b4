/*
 * Contract for shared script storage: model-level reads (cached, or straight from the database),
 * and entity-level lookup, save and delete by name.
 */
package com.fenvedex.groovy.storage;

import com.fenvedex.groovy.models.SharedScriptModel;

import java.util.Date;
import java.util.List;

public interface SharedScriptStorage {
    List<SharedScriptModel> getSharedScripts();

    void saveSharedScript(String name, String code, String description, Date modified);

    List<SharedScriptModel> getSharedScriptsFromDB();

    SharedScript getSharedScript(String name);

    void deleteSharedScript(String name);

    /**
     * Returns the entities themselves, not SharedScriptModel copies, so changes made through them
     * can be saved back.
     */
    List<SharedScript> getRawSharedScripts();
}
