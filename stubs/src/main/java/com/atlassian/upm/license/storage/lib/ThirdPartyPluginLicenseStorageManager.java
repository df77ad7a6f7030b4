// Stand-in for UPM's licence storage library (the plug-in's host), written for this project from its callers: it
// answers what PluginLicenseManager answers (the callers call the same getLicense and isOnDemand).
package com.atlassian.upm.license.storage.lib;

import com.atlassian.upm.api.license.PluginLicenseManager;

public interface ThirdPartyPluginLicenseStorageManager extends PluginLicenseManager {
}
