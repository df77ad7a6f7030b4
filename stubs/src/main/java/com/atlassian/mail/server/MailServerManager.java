// Stand-in for Atlassian Mail's MailServerManager (the plug-in's host), written for this project from its callers.
package com.atlassian.mail.server;

public interface MailServerManager {
    SMTPMailServer getDefaultSMTPMailServer();
}
