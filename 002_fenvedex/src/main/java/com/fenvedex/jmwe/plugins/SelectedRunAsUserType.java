/*
 * Parses a stored run-as-user setting into one of four modes and renders it back as plain text or
 * HTML. A blank value means the current user. A value starting with "userField:" names a field id,
 * one starting with "userFromScript:" carries a Groovy script, and any other value is a user name
 * looked up through UserManager. The mode is fixed once in the constructor, and each getter
 * returns null unless the object is in the matching mode.
 */
package com.fenvedex.jmwe.plugins;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class SelectedRunAsUserType {
    private static final String USER_FIELD_DESC_PREFIX = "userField:";
    private static final String USER_FROM_SCRIPT_DESC_PREFIX = "userFromScript:";

    private ApplicationUser specificUser;
    private Field userField;
    private String userFromScript;
    private String descriptor;

    private enum Mode {CURRENT_USER, SPECIFIC_USER, USER_FIELD, USER_FROM_SCRIPT}
    private final Mode mode;
    public SelectedRunAsUserType(String descriptor) {
        if (StringUtils.isBlank(descriptor)) {
            this.mode = Mode.CURRENT_USER;
        }
        else if (descriptor.startsWith(USER_FIELD_DESC_PREFIX)) {
            this.mode = Mode.USER_FIELD;
            FieldManager fieldManager = ComponentAccessor.getComponent(FieldManager.class);
            // For example, "userField:customfield_10000" splits to the id customfield_10000, which
            // is looked up through FieldManager.
            userField = fieldManager.getField(descriptor.split(":")[1]);
        }
        else if (descriptor.startsWith(USER_FROM_SCRIPT_DESC_PREFIX)) {
            this.mode = Mode.USER_FROM_SCRIPT;
            // A limit of 2 keeps any colons inside the script, so "userFromScript:a:b" yields the
            // script "a:b".
            String[] arr = descriptor.split(":", 2);
            userFromScript = arr.length == 2 ? arr[1] : "";
        }
        else {
            this.mode = Mode.SPECIFIC_USER;
            UserManager userManager = ComponentAccessor.getComponent(UserManager.class);
            specificUser = userManager.getUserByNameEvenWhenUnknown(descriptor);
        }
        this.descriptor = descriptor;
    }

    /**
     * Rebuilds the stored form: a user name, a prefixed field id (or the original descriptor when
     * no field was resolved), a prefixed script, or "" for the current user.
     */
    public String toString() {
        switch (mode) {
            case SPECIFIC_USER:
                return specificUser.getUsername();
            case USER_FIELD:
                return userField != null ? USER_FIELD_DESC_PREFIX + userField.getId() : descriptor;
            case USER_FROM_SCRIPT:
                return USER_FROM_SCRIPT_DESC_PREFIX + userFromScript;
        }
        return "";
    }

    public boolean isCurrentUser() {
        return mode == Mode.CURRENT_USER;
    }

    public boolean isSpecificUser() {
        return mode == Mode.SPECIFIC_USER;
    }

    public boolean isUserField() {
        return mode == Mode.USER_FIELD;
    }

    public boolean isUserFromScript() {
        return mode == Mode.USER_FROM_SCRIPT;
    }

    public ApplicationUser getSpecificUser() {
        if (mode != Mode.SPECIFIC_USER) return null;
        return specificUser;
    }

    public Field getUserField() {
        if (mode != Mode.USER_FIELD) return null;
        return userField;
    }
    
    public String getUserFromScript() {
        if (mode != Mode.USER_FROM_SCRIPT) return null;
        return userFromScript;
    }

    /**
     * Escapes user-controlled text before embedding it in HTML. If the user or field lookup left a
     * null, the escaped raw name is shown with an (Invalid) marker instead.
     */
    public String getDescriptionHtml(){
        switch (mode) {
            case SPECIFIC_USER:
                try {
                    return "'<b>" + StringEscapeUtils.escapeHtml4(specificUser.getDisplayName()) + "</b>'";
                }
                catch (NullPointerException npe) {
                    return StringEscapeUtils.escapeHtml4(descriptor) + "<b><i> (Invalid)</i></b>";
                }
            case USER_FIELD:
                try {
                    return "a user returned by the value of the '<b>" + StringEscapeUtils.escapeHtml4(getUserField().getName()) + "</b>' field";
                }
                catch (NullPointerException npe) {
                    return StringEscapeUtils.escapeHtml4(descriptor.split(":")[1]) + "<b><i> (Invalid)</i></b>";
                }
            case USER_FROM_SCRIPT:
                    return "a user returned by the following Groovy script: <textarea class=\"readonly-code-block\" data-mode=\"groovy\">" + StringEscapeUtils.escapeHtml4(getUserFromScript()) + "</textarea>";
        }
        // Reached only in CURRENT_USER mode, since every other mode returns inside the switch.
        return "the current user";
    }
}
