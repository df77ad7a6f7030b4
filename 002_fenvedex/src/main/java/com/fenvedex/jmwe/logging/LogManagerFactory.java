/*
 * Builds a new LogManager on each call from four services held since construction. Because the
 * factory holds only final fields, each workflow run can get its own unshared LogManager.
 */
package com.fenvedex.jmwe.logging;

import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.util.UserManager;
import com.fenvedex.groovy.messaging.MessageManager;
import com.fenvedex.jmwe.PreferencesService;

/**
 * Injectable class to instantiate new LogManager(s).
 * The LogManagerFactory itself needs to be threadsafe, while LogManagers can present undefined behaviour
 * with multiple threads.
 */
public class LogManagerFactory {

    private final PreferencesService preferencesService;
    private final GlobalPermissionManager globalPermissionManager;
    private final MessageManager messageManager;
    private final UserManager userManager;

    public LogManagerFactory(PreferencesService preferencesService, GlobalPermissionManager globalPermissionManager, MessageManager messageManager, UserManager userManager) {
        this.preferencesService = preferencesService;
        this.globalPermissionManager = globalPermissionManager;
        this.messageManager = messageManager;
        this.userManager = userManager;
    }

    /**
     * Every call returns a new object, so two callers never share warnings, a location stack or a
     * context.
     */
    public LogManager getInstance() {
        return new LogManager(preferencesService, globalPermissionManager, messageManager, userManager);
    }

}
