/*
 * Returns the version of the application registered under the jira-servicedesk key. It returns
 * null when that application is not defined or when any Throwable occurs, including linkage errors
 * from missing classes. Uses the com.atlassian.fugue Option.
 */
package com.fenvedex.jsd.adapter;

import com.atlassian.application.api.Application;
import com.atlassian.application.api.ApplicationKey;
import com.atlassian.application.api.ApplicationManager;
import com.atlassian.fugue.Option;

public class JSDVersionReader3 {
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
