// Stand-in for SAL's PluginSettings (the plug-in's host), written for this project from its callers.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);

    Object remove(String key);
}
