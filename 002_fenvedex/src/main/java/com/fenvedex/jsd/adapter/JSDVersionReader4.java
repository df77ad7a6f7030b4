/*
 * Reads the jira-servicedesk application's version and returns null if it is undefined or if
 * anything is thrown, so a missing class reads as not installed. Differs from JSDVersionReader3
 * only in using io.atlassian.fugue Option; JSDAdapterServiceImpl calls this one.
 */
package com.fenvedex.jsd.adapter;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;

import io.atlassian.fugue.Option;

public class JSDVersionReader4 {
    public static String get(ApplicationManager applicationManager) {
        Option<Application> applicationOption;
        try {
            applicationOption = applicationManager.getApplication(ApplicationKey.valueOf("jira-servicedesk"));
            if (!applicationOption.isDefined()) {
                return null;
            }
            return applicationOption.get().getVersion();
        } catch (Throwable e) {
            return null;
        }
    }
}
