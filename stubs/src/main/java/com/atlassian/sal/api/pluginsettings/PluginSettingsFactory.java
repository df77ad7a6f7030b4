// Stand-in for SAL's PluginSettingsFactory (the plug-in's host), written for this project from its callers.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
