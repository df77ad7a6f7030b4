// Stand-in for Jira's MessageSetImpl (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class MessageSetImpl implements MessageSet {
    private final Set<String> errors = new LinkedHashSet<>();

    @Override
    public boolean hasAnyErrors() {
        return !errors.isEmpty();
    }

    public void addErrorMessage(String message) {
        errors.add(message);
    }

    @Override
    public String toString() {
        return String.join("; ", errors);
    }
}
