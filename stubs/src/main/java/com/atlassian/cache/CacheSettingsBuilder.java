// Stand-in for Atlassian Cache's CacheSettingsBuilder (the plug-in's host), written for this project from its callers.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

/** The replication settings mean nothing on the stand-in's single node; expiry and size are kept. */
public class CacheSettingsBuilder {
    private Long expireAfterWrite;
    private Integer maxEntries;

    public CacheSettingsBuilder replicateViaCopy() {
        return this;
    }

    public CacheSettingsBuilder replicateViaInvalidation() {
        return this;
    }

    public CacheSettingsBuilder replicateSynchronously() {
        return this;
    }

    public CacheSettingsBuilder flushable() {
        return this;
    }

    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long expireAfter, TimeUnit timeUnit) {
        this.expireAfterWrite = timeUnit.toMillis(expireAfter);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterWrite, maxEntries);
    }
}
