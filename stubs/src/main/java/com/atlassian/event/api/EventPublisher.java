// Stand-in for Atlassian Event's EventPublisher (the plug-in's host), written for this project from its callers.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
