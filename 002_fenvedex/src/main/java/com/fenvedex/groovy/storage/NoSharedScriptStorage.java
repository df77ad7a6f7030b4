/*
 * Stands in for shared script storage in an app without that feature: reads return empty results
 * or null, and save or delete throw IllegalStateException.
 */
package com.fenvedex.groovy.storage;

import com.fenvedex.groovy.models.SharedScriptModel;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NoSharedScriptStorage implements SharedScriptStorage {

    @Override
    public List<SharedScriptModel> getSharedScripts() {
        return Collections.emptyList();
    }

    @Override
    public void saveSharedScript(String name, String code, String description, Date modified) {
        throw new IllegalStateException("No shared script support in this app");
    }

    @Override
    public List<SharedScriptModel> getSharedScriptsFromDB() {
        // Unlike getSharedScripts, this returns null and not an empty list, so callers of this
        // method must handle null.
        return null;
    }

    @Override
    public SharedScript getSharedScript(String name) {
        return null;
    }

    @Override
    public void deleteSharedScript(String name) {
        throw new IllegalStateException("No shared script support in this app");
    }

    @Override
    public List<SharedScript> getRawSharedScripts() {
        return Collections.emptyList();
    }

}
