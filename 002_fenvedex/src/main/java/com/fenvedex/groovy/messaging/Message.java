/*
 * Describes one notification message: a type, a title, a body, optional actions and an auto-close
 * flag. The constructor assigns a random UUID and the creation time itself, so callers never
 * supply them. The fields carry JAXB annotations for XML output, while serialize and deserialize
 * turn the whole object into Java-serialization bytes and back. MessageManagerImpl stores those
 * bytes in its cache and rebuilds messages from them on read, so the creation time survives the
 * round trip.
 */
package com.fenvedex.groovy.messaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Message implements Serializable {

    public enum MessageType {
        INFO, SUCCESS, WARNING, ERROR
    }

    /**
     * Random UUID string and the sole input to equals and hashCode: two messages with identical
     * content from separate constructor calls are unequal, while a deserialized copy equals its
     * original.
     */
    @XmlElement
    private String id;

    @XmlElement
    private Date created;

    @XmlElement
    private MessageType type;

    @XmlElement
    private String title;

    @XmlElement
    private String body;

    @XmlElement
    private List<MessageAction> actions;

    @XmlElement
    private boolean autoClose;

    /**
     * The creation time is the moment of construction, not of sending; MessageManagerImpl compares
     * it against its TTL to drop old messages.
     */
    public Message(MessageType type, String title, String body, List<MessageAction> actions, boolean autoClose) {
        this.type = type;
        this.title = title;
        this.body = body;
        this.actions = actions;
        this.autoClose = autoClose;
        this.id = UUID.randomUUID().toString();
        this.created = new Date();
    }

    /**
     * Leaves actions null rather than an empty list, so readers of getActions must handle null.
     */
    public Message(MessageType type, String title, String body, boolean autoClose) {
        this.type = type;
        this.title = title;
        this.body = body;
        this.autoClose = autoClose;
        this.id = UUID.randomUUID().toString();
        this.created = new Date();
    }

    public String getId() {
        return id;
    }

    public MessageType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only mutator; MessageManagerImpl appends the issue key through it before the message is
     * serialized.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public List<MessageAction> getActions() {
        return actions;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public Date getCreated() {
        return created;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Message message = (Message) o;
        return id.equals(message.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Writes this message and everything it references, including the MessageAction list, with
     * standard Java serialization; an IOException is rethrown unchecked.
     */
    public byte[] serialize() {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(byteArrayOutputStream);
        ) {
            oos.writeObject(this);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException ioException) {
            throw new RuntimeException(ioException);
        }
    }

    /**
     * Reverses serialize; unreadable bytes or an unknown class surface as RuntimeException, and a
     * stream holding another type fails the cast with ClassCastException.
     */
    public static Message deserialize(byte[] serializedMessage) {
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(serializedMessage);
             ObjectInputStream ois = new ObjectInputStream(byteArrayInputStream)
        ) {
            return (Message) ois.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }
}
