/*
 * Keeps users' messages in a shared cache as serialized bytes. Every send stores the message
 * twice: under the user's key and under "issueKey/userKey". Each cache entry is a TreeMap from
 * message id to bytes. Reads deserialize the whole map, return the fresh messages and then delete
 * the expired ones. Every change is a get-modify-put on one map, done under a single static
 * read-write lock.
 */
package com.fenvedex.groovy.messaging;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MessageManagerImpl implements MessageManager {
    /**
     * Milliseconds; used both as the cache's expire-after-write time and as the age limit checked
     * when messages are read.
     */
    public static final int MESSAGE_TTL = 60000;

    private final Cache<String, Map<String, byte[]>> issueSerializedMessageCache;
    /**
     * Static, so all instances in this JVM share it; it orders the get-modify-put steps on cache
     * maps but has no effect beyond this JVM.
     */
    private static ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * No loader is given, so get returns null on a miss; entries are copied to other nodes
     * synchronously, expire 60000 ms after their last put, and are capped at 5000.
     */
    public MessageManagerImpl(CacheManager cacheManager) {
        this.issueSerializedMessageCache = cacheManager.getCache(
                "com.fenvedex.messaging.issueSerializedMessageCache",
                null,
                new CacheSettingsBuilder()
                        .replicateViaCopy()
                        .replicateSynchronously()
                        .flushable()
                        .remote()
                        .expireAfterWrite( MESSAGE_TTL, TimeUnit.MILLISECONDS)
                        .maxEntries(5000)
                        .build()
        );
    }

    @Override
    public void sendMessage(String issueKey, ApplicationUser recipient, Message message) {
        // for now, let's add the issue key to the message title to make it more clear
        message.setTitle(message.getTitle() + " - " + issueKey);
        lock.writeLock().lock();
        try {
            // all messages of a user are kept serialized in one map under the user's key, and per issue under "issueKey/userKey"
            for (String key : new String[]{recipient.getKey(), issueKey + "/" + recipient.getKey()}) {
                // A user or issue with no messages yet has no map, so one is started here.
                Map<String, byte[]> messages = issueSerializedMessageCache.get(key);
                if (messages == null) {
                    messages = new TreeMap<>();
                }
                // Each key gets its own serialized copy, taken after the title change; a title
                // "Done" sent for issue ABC-1 is stored as "Done - ABC-1".
                messages.put(message.getId(), message.serialize());
                // The changed map must be put back for the cache to hold it; the put also restarts
                // the cache expiry for the whole map.
                issueSerializedMessageCache.put(key, messages);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public List<Message> getMessagesForUser(ApplicationUser recipient) {
        return getMessagesByKey(recipient.getKey());
    }

    @Override
    public List<Message> getMessagesForUserAndIssue(ApplicationUser recipient, String issueKey) {
        String messageKey = issueKey + "/" + recipient.getKey();
        return getMessagesByKey(messageKey);
    }

    /**
     * Shared read path: deserializes every message under the key and splits them into fresh
     * messages, which are returned, and expired ones, which are deleted afterwards.
     */
    private List<Message> getMessagesByKey(String key) {
        lock.readLock().lock();
        List<String> messagesToDelete = new ArrayList<>();
        try {
            Map<String, byte[]> messages = issueSerializedMessageCache.get(key);
            List<Message> messagesToSend = new ArrayList<>();
            // An unknown key yields null, not an empty list.
            if (messages == null) {
                return null;
            }
            // Example: at now = 1,000,000 the limit is 940,000; a message created at 939,999 is
            // queued for deletion, one created at 940,000 is returned.
            Long expiration = new Date().getTime() - MESSAGE_TTL;
            // The TreeMap iterates by message id, so results come in id order, not creation order.
            messages.values().stream()
                    .map(Message::deserialize)
                    .forEachOrdered(msg -> {
                        if (msg.getCreated().getTime() < expiration) { // this message has expired
                            messagesToDelete.add(msg.getId());
                        } else {
                            messagesToSend.add(msg);
                        }
                    });
            return messagesToSend;
        } finally {
            lock.readLock().unlock();
            // Deletion runs only after the read lock is released, because a ReentrantReadWriteLock
            // cannot upgrade a held read lock to the write lock; asking for it while still reading
            // would block forever.
            if (!messagesToDelete.isEmpty()) {
                deleteMessages(key, messagesToDelete);
            }
        }
    }

    /**
     * Removes the given ids in one write-locked pass, re-reading the map because it may have
     * changed after the read lock was released.
     */
    private void deleteMessages(String key, List<String> messagesToDelete) {
        lock.writeLock().lock();
        try {
            Map<String, byte[]> messages = issueSerializedMessageCache.get(key);
            if (messages == null || messages.isEmpty()) {
                return;
            }
            messages.keySet().removeIf(messagesToDelete::contains);
            // An emptied map is removed rather than stored, so later reads get null for this key.
            if (messages.isEmpty()) {
                issueSerializedMessageCache.remove(key);
            } else {
                issueSerializedMessageCache.put(key, messages);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void deleteMessageForUserAndIssue(ApplicationUser recipient, String issueKey, String messageId) {
        String messageKey = issueKey + "/" + recipient.getKey();
        deleteMessage(messageKey, messageId);
        deleteMessage(recipient.getKey(), messageId);
    }

    @Override
    public void deleteMessageForUser(ApplicationUser recipient, String messageId) {
        deleteMessage(recipient.getKey(), messageId);
    }

    private void deleteMessage(String key, String messageId) {
        lock.writeLock().lock();
        try {
            Map<String, byte[]> messages = issueSerializedMessageCache.get(key);
            if (messages == null || messages.isEmpty()) {
                return;
            }
            // The break right after the removal is required: continuing to iterate the keySet
            // after changing the map would throw ConcurrentModificationException.
            for (String messageKey : messages.keySet()) {
                if (messageKey.equals(messageId)) {
                    messages.remove(messageKey);
                    break;
                }
            }
            if (messages.isEmpty()) {
                issueSerializedMessageCache.remove(key);
            } else {
                issueSerializedMessageCache.put(key, messages);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
}
