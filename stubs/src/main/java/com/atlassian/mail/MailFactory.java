// Stand-in for Atlassian Mail's MailFactory (the plug-in's host), written for this project from its callers.
package com.atlassian.mail;

import com.atlassian.mail.server.MailServerManager;

public class MailFactory {
    private static volatile MailServerManager serverManager;

    public static MailServerManager getServerManager() {
        return serverManager;
    }

    public static void setServerManager(MailServerManager manager) {
        serverManager = manager;
    }
}
