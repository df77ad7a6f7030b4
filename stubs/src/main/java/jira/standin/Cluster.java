// Stand-in for Jira's cluster services (the plug-in's host): a single node, not clustered, as a Jira Server without
// Data Center clustering runs. Listeners are kept per channel; a message sent "remote" reaches the other nodes'
// listeners only, and there are none.
package jira.standin;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cluster implements ClusterManager, ClusterMessagingService {
    private final Map<String, List<ClusterMessageConsumer>> listeners = new ConcurrentHashMap<>();

    @Override
    public boolean isClustered() {
        return false;
    }

    /** As in Jira, a node that is not part of a cluster has no node id. */
    @Override
    public String getNodeId() {
        return null;
    }

    @Override
    public void registerListener(String channel, ClusterMessageConsumer consumer) {
        listeners.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(consumer);
    }

    @Override
    public void unregisterListener(String channel, ClusterMessageConsumer consumer) {
        listeners.getOrDefault(channel, List.of()).remove(consumer);
    }

    /** Delivers to the listeners of the other nodes: a single node has none, so the message goes nowhere. */
    @Override
    public void sendRemote(String channel, String message) {
    }
}
