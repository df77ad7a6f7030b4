// Stand-in for UPM's PluginLicenseManager (the plug-in's host), written for this project from its callers.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import io.atlassian.fugue.Option;

public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();

    String getPluginKey();

    boolean isOnDemand();
}
