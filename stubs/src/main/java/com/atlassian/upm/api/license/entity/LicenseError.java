// Stand-in for UPM's LicenseError (the plug-in's host), written for this project from its callers.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED, TYPE_MISMATCH, USER_MISMATCH, EDITION_MISMATCH, ROLE_EXCEEDED, VERSION_MISMATCH
}
