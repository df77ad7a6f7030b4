// Stand-in for Jira's ClusterMessagingService (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.cluster;

public interface ClusterMessagingService {
    void registerListener(String channel, ClusterMessageConsumer consumer);

    void unregisterListener(String channel, ClusterMessageConsumer consumer);

    void sendRemote(String channel, String message);
}
