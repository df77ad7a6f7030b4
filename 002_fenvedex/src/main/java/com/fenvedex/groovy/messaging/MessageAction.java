/*
 * Describes one action attached to a Message: a title, an ActionType, a free-form string parameter
 * and a new-window flag. It is Serializable so it travels inside a Message's serialized bytes, and
 * its fields are annotated for JAXB.
 */
package com.fenvedex.groovy.messaging;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MessageAction implements Serializable {
    public enum ActionType {
        GOTO_ISSUE, GOTO_URL, SHOW_DIALOG
    }

    @XmlElement
    private String title;

    @XmlElement
    private ActionType type;

    @XmlElement
    private String param;

    /**
     * Boxed and package-private; the no-arg constructor leaves it null, and it takes no part in
     * equals or hashCode.
     */
    @XmlElement
    Boolean newWindow;

    public MessageAction(String title, ActionType type, String param, boolean newWindow) {
        this.title = title;
        this.type = type;
        this.param = param;
        this.newWindow = newWindow;
    }

    /**
     * Leaves every field null.
     */
    public MessageAction() {
    }

    public String getTitle() {
        return title;
    }

    public ActionType getType() {
        return type;
    }

    public String getParam() {
        return param;
    }

    public Boolean getNewWindow() {
        return newWindow;
    }

    /**
     * Equality uses title, type and param only; param is compared null-safely, so two actions
     * differing only in newWindow are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MessageAction that = (MessageAction) o;
        return title.equals(that.title) &&
                type == that.type &&
                Objects.equals(param, that.param);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, type, param);
    }
}
