// Stand-in for Jira's JiraMailThreader (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.mail;

import com.atlassian.jira.issue.Issue;
import com.atlassian.mail.MailThreader;

/** Threads the mails about one issue together. */
public class JiraMailThreader implements MailThreader {
    private final Issue issue;

    public JiraMailThreader(Issue issue) {
        this.issue = issue;
    }
}
