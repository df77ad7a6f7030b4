// Stand-in for Atlassian Cache's CacheManager (the plug-in's host): in-memory caches on one node.
package jira.standin;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Caches implements CacheManager {
    private final Map<String, MemoryCache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MemoryCache<>(loader, settings));
    }

    static class MemoryCache<K, V> implements Cache<K, V> {
        private final CacheLoader<K, V> loader;
        private final Long expireAfterWrite;
        private final Integer maxEntries;
        private final Map<K, Object[]> entries = new ConcurrentHashMap<>();

        MemoryCache(CacheLoader<K, V> loader, CacheSettings settings) {
            this.loader = loader;
            this.expireAfterWrite = settings == null ? null : settings.getExpireAfterWrite();
            this.maxEntries = settings == null ? null : settings.getMaxEntries();
        }

        @Override
        @SuppressWarnings("unchecked")
        public V get(K key) {
            Object[] entry = entries.get(key);
            if (entry != null && (expireAfterWrite == null || System.currentTimeMillis() - (Long) entry[1] < expireAfterWrite)) {
                return (V) entry[0];
            }
            entries.remove(key);
            if (loader == null) {
                return null;
            }
            V value = loader.load(key);
            put(key, value);
            return value;
        }

        @Override
        public void put(K key, V value) {
            if (maxEntries != null && entries.size() >= maxEntries && !entries.containsKey(key)) {
                // At capacity an arbitrary entry goes, not the least recently used one as in
                // Atlassian Cache.
                entries.remove(entries.keySet().iterator().next());
            }
            entries.put(key, new Object[]{value, System.currentTimeMillis()});
        }

        @Override
        public void remove(K key) {
            entries.remove(key);
        }

        @Override
        public void removeAll() {
            entries.clear();
        }
    }
}
