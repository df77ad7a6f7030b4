// Stand-in for SAL's LifecycleAware (the plug-in's host), written for this project from its callers.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();

    void onStop();
}
