/*
 * Shared script storage for this plugin, reusing the base class's Active Objects and cache
 * handling and only supplying the key "jmwe" that it asks for.
 */
package com.fenvedex.jmwe.storage;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.fenvedex.groovy.storage.AbstractSharedScriptStorage;

public class JMWESharedScriptStorage extends AbstractSharedScriptStorage {

    public JMWESharedScriptStorage(ActiveObjects ao, CacheManager cacheManager) {
        super(ao, cacheManager);
    }

    @Override
    protected String getPluginKey() {
        return "jmwe";
    }
}
