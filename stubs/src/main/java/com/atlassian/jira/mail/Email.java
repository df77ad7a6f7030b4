// Stand-in for Jira's Email (the plug-in's host), written for this project from its callers: one message, with
// what the mail queue renders into it.
package com.atlassian.jira.mail;

import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;

public class Email {
    private final String to;
    private String from;
    private String fromName;
    private String subject;
    private String body;
    private String mimeType = "text/plain";
    private final List<BodyPart> attachments = new ArrayList<>();

    public Email(String to) {
        this.to = to;
    }

    public String getTo() { return to; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public String getFromName() { return fromName; }
    public void setFromName(String fromName) { this.fromName = fromName; }
    /**
     * Reply-to is ignored in this stub, unlike Jira's Email, which keeps it.
     */
    public void setReplyTo(String replyTo) { }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public List<BodyPart> getAttachments() { return attachments; }

    @Override
    public String toString() {
        return "To: " + to + "\nSubject: " + subject + "\n\n" + body;
    }
}
