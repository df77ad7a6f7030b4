// Stand-in for UPM's LicenseError (the plug-in's host), written for this project from its callers.
package com.atlassian.upm.api.license.entity;

/**
 * Has no constants, unlike UPM's enum, so no license error can be given here.
 */
public enum LicenseError {
}
