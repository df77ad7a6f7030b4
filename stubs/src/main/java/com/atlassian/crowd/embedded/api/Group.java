// Stand-in for Crowd's Group (the plug-in's host), written for this project from its callers.
package com.atlassian.crowd.embedded.api;

public interface Group extends Comparable<Group> {
    String getName();
}
