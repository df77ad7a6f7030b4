// Stand-in for Atlassian Cache's CacheManager (the plug-in's host), written for this project from its callers.
package com.atlassian.cache;

public interface CacheManager {
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
