package com.fenvedex.jmwe.actions;

import com.fenvedex.HostTest;
import com.fenvedex.jmwe.webwork.eventbasedactions.EventBasedActionsPage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Event-based actions managed over /event-actions and their pages, and run on issue events. */
public class EventBasedActionsTest extends HostTest {
    /**
     * Module keys of post-functions are this key followed by ":" and the module name.
     */
    static final String PLUGIN = "com.fenvedex.jmwe.jira-misc-workflow-extensions";

    @BeforeAll
    static void setUp() {
        jira.user("alice");
        jira.project("EBA", "Actions", "admin");
        jira.project("OTH", "Other", "admin");
        jira.issueType("Task", false);
    }

    /** A Scripted (Groovy) post-function as the workflow editor stores it. */
    public static Map<String, Object> groovyFunction(String script) {
        return Map.of("pluginModuleKey", PLUGIN + ":GroovyFunction", "order", 1, "configuration",
                "<function type=\"class\"><arg name=\"class.name\">com.fenvedex.jmwe.plugins.functions.GroovyFunction</arg>"
                        + "<arg name=\"groovyExpression\">" + script + "</arg></function>");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> put(Map<String, Object> event, String label, Map<String, Object> more) throws Exception {
        // By default an action is enabled, has no project or issue type limits, and runs one
        // post-function that writes its name into the description. That shows which action ran.
        // more overrides any of these.
        Map<String, Object> model = new HashMap<>(Map.of("name", label, "event", event, "enable", true, "projects", List.of(),
                "issueTypes", List.of(), "postFunctions", List.of(groovyFunction("issue.setFieldValue('description', '" + label + "')"))));
        model.putAll(more);
        return (Map<String, Object>) jira.rest("admin", "PUT", "/event-actions", model).getJson();
    }

    static String description(String key) {
        return jira.issue(key).getDescription();
    }

    @Test
    @SuppressWarnings("unchecked")
    void manageOverRestAndPages() throws Exception {
        assertEquals(403, jira.rest("alice", "GET", "/event-actions", null).status);
        // An action with no post-functions is refused.
        assertEquals(400, jira.rest("admin", "PUT", "/event-actions", Map.of("name", "empty", "event", Map.of("eventId", 0),
                "postFunctions", List.of(), "projects", List.of(), "issueTypes", List.of())).status);
        List<String> before = names();
        // A draft does not appear in the list.
        Map<String, Object> draft = put(Map.of("eventId", -1, "fields", List.of("summary")), "drafted", Map.of("draft", true));
        assertEquals(before, names());
        // After this, the action shows up on the page under its name.
        assertEquals(204, jira.rest("admin", "PUT", "/event-actions/" + draft.get("id"), null).status);
        assertEquals(204, jira.rest("admin", "POST", "/event-actions/" + draft.get("id") + "/copy", null).status);
        EventBasedActionsPage page = (EventBasedActionsPage) jira.action("admin", "JMWEEventBasedActions", Map.of()).action;
        // The copy is disabled; the original stays enabled. Event -1 is shown as Issue Field Value
        // Changed.
        assertEquals(List.of("Copy of drafted: Issue Field Value Changed false", "drafted: Issue Field Value Changed true"),
                page.getActionList().stream().filter(a -> a.getName().contains("drafted"))
                        .map(a -> a.getName() + ": " + page.getEventName(a.getEvent().getEventId()) + " " + a.isEnable())
                        .sorted().collect(Collectors.toList()));
        assertEquals("/secure/JMWEEventBasedActions.jspa",
                jira.action("admin", "JMWEEventBasedActionEditor", Map.of("actionId", draft.get("id"))).action.getRedirectUrl());
        for (String name : List.of("drafted", "Copy of drafted")) {
            Map<String, Object> action = ((List<Map<String, Object>>) jira.rest("admin", "GET", "/event-actions", null).getJson())
                    .stream().filter(a -> a.get("name").equals(name)).findFirst().get();
            assertEquals(204, jira.rest("admin", "DELETE", "/event-actions/" + action.get("id"), null).status);
        }
        // Both actions are deleted, so the list is back to its starting state.
        assertEquals(before, names());
    }

    @SuppressWarnings("unchecked")
    private static List<String> names() throws Exception {
        return ((List<Map<String, Object>>) jira.rest("admin", "GET", "/event-actions", null).getJson()).stream()
                .map(a -> (String) a.get("name")).sorted().collect(Collectors.toList());
    }

    @Test
    void runsOnEventsInScope() throws Exception {
        String one = jira.createIssue("alice", Map.of("project", "EBA", "issuetype", "Task", "summary", "one")).getKey();
        String other = jira.createIssue("alice", Map.of("project", "OTH", "issuetype", "Task", "summary", "other")).getKey();
        // Event 0 with toStatuses runs only on a transition into In Progress, and only in EBA.
        Map<String, Object> started = put(Map.of("eventId", 0, "toStatuses", List.of(jira.status("In Progress").getId())), "started",
                Map.of("projects", List.of("EBA")));
        // Changing the summary runs this action only when the JQL and the Groovy condition both
        // match. "stop" fails the condition; "go" passes.
        put(Map.of("eventId", -1, "fields", List.of("summary")), "changed", Map.of("jql", "project = OTH", "groovyExpression",
                "issue.summary.contains('go')"));
        Map<String, Object> watched = put(Map.of("eventId", -2), "watched", Map.of());

        jira.transition("alice", one, "Start Progress");
        jira.transition("alice", other, "Start Progress");
        assertEquals("started", description(one));
        // other is in OTH, outside the started action's projects.
        assertEquals(null, description(other));
        jira.editIssue("alice", other, Map.of("summary", "stop"));
        assertEquals(null, description(other));
        jira.editIssue("alice", other, Map.of("summary", "go"));
        assertEquals("changed", description(other));

        // This toggle disables the action, so the watch on one below leaves the description
        // unchanged.
        jira.rest("admin", "POST", "/event-actions/" + watched.get("id") + "/toggle", null);
        jira.issues.startWatching(jira.user("admin"), jira.issue(one));
        assertEquals("started", description(one));
        // Enabled again before the watches on other.
        jira.rest("admin", "POST", "/event-actions/" + watched.get("id") + "/toggle", null);
        jira.issues.startWatching(jira.user("alice"), jira.issue(other));
        jira.issues.startWatching(jira.user("admin"), jira.issue(other));
        assertEquals("watched", description(other));

        // Event 6 is scoped to EBA, so comments on other do not run this action.
        put(Map.of("eventId", 6), "commented", Map.of("projects", List.of("EBA")));
        jira.comment("alice", one, "a comment");
        assertEquals("commented", description(one));
        // the action's JQL stays one clause: its OR does not let another issue match
        put(Map.of("eventId", 6), "or-filtered", Map.of("projects", List.of("OTH"), "jql", "summary ~ nothing OR project = EBA"));
        jira.comment("alice", other, "a comment");
        // other still reads "watched": neither comment action ran on it.
        assertEquals("watched", description(other));
        jira.rest("admin", "DELETE", "/event-actions/" + started.get("id"), null);
    }
}
