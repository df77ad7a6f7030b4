// Stand-in for Jira's ChangeItemBean (the plug-in's host), written for this project from its callers.
package com.atlassian.jira.issue.history;

import java.sql.Timestamp;
import java.util.Objects;

/** One field change of an issue: field type ("jira" or "custom"), field name, old and new value and text. */
public class ChangeItemBean {
    public static final String STATIC_FIELD = "jira";
    public static final String CUSTOM_FIELD = "custom";

    private String fieldType;
    private String field;
    private String from;
    private String fromString;
    private String to;
    private String toString;
    private Timestamp created;

    public ChangeItemBean(String fieldType, String field, String from, String fromString, String to, String toString) {
        this(fieldType, field, from, fromString, to, toString, new Timestamp(System.currentTimeMillis()));
    }

    public ChangeItemBean(String fieldType, String field, String from, String fromString, String to, String toString, Timestamp created) {
        this.fieldType = fieldType;
        this.field = field;
        this.from = from;
        this.fromString = fromString;
        this.to = to;
        this.toString = toString;
        this.created = created;
    }

    public String getFieldType() {
        return fieldType;
    }

    public String getField() {
        return field;
    }

    public String getFrom() {
        return from;
    }

    public String getFromString() {
        return fromString;
    }

    public String getTo() {
        return to;
    }

    public String getToString() {
        return toString;
    }

    public Timestamp getCreated() {
        return created;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChangeItemBean)) {
            return false;
        }
        ChangeItemBean that = (ChangeItemBean) o;
        return Objects.equals(fieldType, that.fieldType) && Objects.equals(field, that.field)
                && Objects.equals(from, that.from) && Objects.equals(fromString, that.fromString)
                && Objects.equals(to, that.to) && Objects.equals(toString, that.toString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldType, field, from, to);
    }

    @Override
    public String toString() {
        return field + ": " + fromString + " -> " + toString;
    }
}
