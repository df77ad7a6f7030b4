// Stand-in for Atlassian ActiveObjects' ActiveObjectsUpgradeTask (the plug-in's host), written for this project from its callers.
package com.atlassian.activeobjects.external;

public interface ActiveObjectsUpgradeTask {
    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
