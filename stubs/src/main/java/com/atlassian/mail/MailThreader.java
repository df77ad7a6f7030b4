// Stand-in for Atlassian Mail's MailThreader (the plug-in's host), written for this project from its callers.
package com.atlassian.mail;

/** Threads the mails sent about one thing (e.g. an issue) together. */
public interface MailThreader {
}
