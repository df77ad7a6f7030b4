// Stand-in for Jira's ClusterManager (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.cluster;

public interface ClusterManager {
    boolean isClustered();

    String getNodeId();
}
