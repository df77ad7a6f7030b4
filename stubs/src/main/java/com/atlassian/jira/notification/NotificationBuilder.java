// Stand-in for Jira's NotificationBuilder (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationBuilder {
    private String template;
    private final Map<String, Object> templateParams = new HashMap<>();
    private final List<String> toUsers = new ArrayList<>();
    private final List<String> toEmails = new ArrayList<>();

    public NotificationBuilder setTemplate(String template) {
        this.template = template;
        return this;
    }

    public NotificationBuilder setTemplateParams(Map<String, Object> params) {
        templateParams.putAll(params);
        return this;
    }

    public NotificationBuilder addToUsers(Iterable<String> userNames) {
        userNames.forEach(toUsers::add);
        return this;
    }

    public NotificationBuilder addToEmails(Iterable<String> emails) {
        emails.forEach(toEmails::add);
        return this;
    }

    public String getTemplate() {
        return template;
    }

    public List<String> getToUsers() {
        return toUsers;
    }

    public List<String> getToEmails() {
        return toEmails;
    }
}
