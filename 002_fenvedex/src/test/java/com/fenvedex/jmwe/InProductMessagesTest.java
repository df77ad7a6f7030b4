package com.fenvedex.jmwe;

import com.fenvedex.groovy.messaging.Message;
import com.fenvedex.groovy.messaging.MessageManager;
import com.fenvedex.HostTest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** In-product messages sent by the plug-in's code, listed and deleted over /messages. */
class InProductMessagesTest extends HostTest {

    @Test
    @SuppressWarnings("unchecked")
    void listPerUserAndPerIssueThenDelete() throws Exception {
        MessageManager messages = jira.component(MessageManager.class);
        Message first = new Message(Message.MessageType.INFO, "Approved", "Your request was approved", false);
        Message second = new Message(Message.MessageType.WARNING, "Blocked", "Waiting on a linked issue", true);
        messages.sendMessage("TEST-1", jira.user("bob"), first);
        messages.sendMessage("TEST-2", jira.user("bob"), second);
        // Carol's message on the same issue must not show up in bob's lists.
        messages.sendMessage("TEST-1", jira.user("carol"), new Message(Message.MessageType.INFO, "Other", "", false));

        List<Map<String, Object>> all = (List<Map<String, Object>>) jira.rest("bob", "GET", "/messages", null).getJson();
        // Bob sees only his own two messages.
        assertEquals(2, all.size());
        List<Map<String, Object>> onIssue = (List<Map<String, Object>>) jira.rest("bob", "GET", "/messages/issue/TEST-1", null).getJson();
        assertEquals(1, onIssue.size());
        // Titles are listed with " - " and the issue key appended.
        assertEquals("Approved - TEST-1", onIssue.get(0).get("title"));

        assertEquals(200, jira.rest("bob", "DELETE", "/messages/issue/TEST-1/" + first.getId(), null).status);
        // Once the last message is deleted, the list comes back as null rather than empty.
        assertNull(jira.rest("bob", "GET", "/messages/issue/TEST-1", null).getJson());
        // A message can also be deleted by id alone, without its issue.
        assertEquals(200, jira.rest("bob", "DELETE", "/messages/" + second.getId(), null).status);
        assertNull(jira.rest("bob", "GET", "/messages", null).getJson());
    }
}
