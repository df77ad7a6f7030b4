// Stand-in for Atlassian Cache's Cache (the plug-in's host), written for this project from its callers.
package com.atlassian.cache;

public interface Cache<K, V> {
    V get(K key);

    void put(K key, V value);

    void remove(K key);

    void removeAll();
}
