// Stand-in for the Atlassian application API's ApplicationKey (the plug-in's host), written for this project from its callers.
package com.atlassian.application.api;

import java.util.Objects;

public final class ApplicationKey {
    private final String key;

    private ApplicationKey(String key) {
        this.key = key;
    }

    /**
     * This stub accepts any string, null included. The real valueOf throws
     * IllegalArgumentException for a key that is not valid.
     */
    public static ApplicationKey valueOf(String key) {
        return new ApplicationKey(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationKey && key.equals(((ApplicationKey) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
