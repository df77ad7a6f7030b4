// Stand-in for Atlassian Mail's SMTPMailServer (the plug-in's host), written for this project from its callers.
package com.atlassian.mail.server;

import com.atlassian.jira.mail.Email;
import com.atlassian.mail.MailException;

public interface SMTPMailServer {
    String getDefaultFrom();

    void send(Email email) throws MailException;
}
