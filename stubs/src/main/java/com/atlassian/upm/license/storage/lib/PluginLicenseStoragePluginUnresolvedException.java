// Stand-in for UPM's licence storage library (the plug-in's host), written for this project from its callers.
package com.atlassian.upm.license.storage.lib;

public class PluginLicenseStoragePluginUnresolvedException extends RuntimeException {
}
