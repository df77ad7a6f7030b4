// Stand-in for UPM's PluginLicense (the plug-in's host), written for this project from its callers.
package com.atlassian.upm.api.license.entity;

import io.atlassian.fugue.Option;

public interface PluginLicense {
    Option<String> getSupportEntitlementNumber();

    Option<LicenseError> getError();
}
