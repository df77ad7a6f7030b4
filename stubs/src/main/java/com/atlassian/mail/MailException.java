// Stand-in for Atlassian Mail's MailException (the plug-in's host), written for this project from its callers.
package com.atlassian.mail;

public class MailException extends Exception {
    public MailException(String message) {
        super(message);
    }
}
