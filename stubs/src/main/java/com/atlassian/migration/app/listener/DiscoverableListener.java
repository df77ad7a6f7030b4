// Stand-in for Atlassian's app-migration DiscoverableListener (the plug-in's host), written for this project from its
// callers: the mark by which the cloud migration assistant finds an app's migration listener among its components.
package com.atlassian.migration.app.listener;

public interface DiscoverableListener {
}
