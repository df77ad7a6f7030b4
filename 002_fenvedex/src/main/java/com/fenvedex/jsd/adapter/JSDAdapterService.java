package com.fenvedex.jsd.adapter;

/**
 * Implementations may return null; JSDAdapterServiceImpl does so when no version is read.
 */
public interface JSDAdapterService {

    /**
     * Returns an adapter implementation that is matching the installed Jira Service Desk version
     *
     * @return an adapter implementation.
     */
    JSDAdapter getAdapter();
}
