// Stand-in for the Atlassian plug-in framework's web fragment Condition (the plug-in's host), written for this project from its callers.
package com.atlassian.plugin.web;

import java.util.Map;

/** Decides whether a web fragment is shown: set up with the module's params, then asked with the page's context. */
public interface Condition {
    void init(Map<String, String> params);

    boolean shouldDisplay(Map<String, Object> context);
}
