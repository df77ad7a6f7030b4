// Stand-in for Jira's ClusterMessageConsumer (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.cluster;

public interface ClusterMessageConsumer {
    void receive(String channel, String message, String senderId);
}
