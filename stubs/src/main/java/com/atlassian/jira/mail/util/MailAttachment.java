// Stand-in for Jira's MailAttachment (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.mail.util;

import javax.mail.BodyPart;

public interface MailAttachment {
    BodyPart buildBodyPart();

    String getUniqueName();
}
