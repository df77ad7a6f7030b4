// Stand-in for Jira's Label (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.label;

import java.util.Objects;

/** A label of one issue. */
public class Label {
    private final String label;

    /**
     * Id and issue id are dropped in this stub, unlike Jira's Label, which keeps both.
     */
    public Label(Long id, Long issueId, String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Label && Objects.equals(label, ((Label) o).label);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(label);
    }

    @Override
    public String toString() {
        return label;
    }
}
