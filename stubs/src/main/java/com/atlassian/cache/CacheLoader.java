// Stand-in for Atlassian Cache's CacheLoader (the plug-in's host), written for this project from its callers.
package com.atlassian.cache;

public interface CacheLoader<K, V> {
    V load(K key);
}
