// Stand-in for Atlassian Cache's CacheSettings (the plug-in's host), written for this project from its callers.
package com.atlassian.cache;

public class CacheSettings {
    private final Long expireAfterWriteMillis;
    private final Integer maxEntries;

    CacheSettings(Long expireAfterWriteMillis, Integer maxEntries) {
        this.expireAfterWriteMillis = expireAfterWriteMillis;
        this.maxEntries = maxEntries;
    }

    public Long getExpireAfterWrite() {
        return expireAfterWriteMillis;
    }

    public Integer getMaxEntries() {
        return maxEntries;
    }
}
