// Stand-in for Atlassian Cache's CacheSettings (the plug-in's host), written for this project from its callers.
package com.atlassian.cache;

public class CacheSettings {
    private final Long expireAfterWriteMillis;
    private final Long expireAfterAccessMillis;
    private final Integer maxEntries;

    CacheSettings(Long expireAfterWriteMillis, Long expireAfterAccessMillis, Integer maxEntries) {
        this.expireAfterWriteMillis = expireAfterWriteMillis;
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.maxEntries = maxEntries;
    }

    public Long getExpireAfterWrite() {
        return expireAfterWriteMillis;
    }

    public Long getExpireAfterAccess() {
        return expireAfterAccessMillis;
    }

    public Integer getMaxEntries() {
        return maxEntries;
    }
}
