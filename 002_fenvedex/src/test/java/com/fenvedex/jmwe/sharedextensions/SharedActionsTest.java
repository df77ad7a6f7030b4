package com.fenvedex.jmwe.sharedextensions;

import com.fenvedex.HostTest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.fenvedex.jmwe.actions.EventBasedActionsTest.groovyFunction;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Shared actions over /shared-actions, run by the Shared action post-function on a transition. */
class SharedActionsTest extends HostTest {
    /**
     * One transition, Finish, from Open to Done.
     */
    @BeforeAll
    static void setUp() {
        jira.user("alice");
        jira.project("SHA", "Shared", "admin");
        jira.issueType("Task", false);
        jira.workflow("shared-wf", List.of("Open", "Done"), List.of(List.of("Finish", "Open", "Done")));
        jira.useWorkflow("SHA", "shared-wf");
    }

    @Test
    @SuppressWarnings("unchecked")
    void sharedActionRunsOnTransitionAndIsManaged() throws Exception {
        Map<String, Object> shared = (Map<String, Object>) jira.rest("admin", "PUT", "/shared-actions", Map.of("name", "mark",
                "postFunctions", List.of(groovyFunction("issue.setFieldValue('description', 'shared ' + issue.summary)")))).getJson();
        // The post-function names the shared action by the id that the PUT returned.
        jira.addModule("shared-wf", "Finish", "shared-action-function", Map.of("shared-action-id", shared.get("id"), "selectedLinkType", "groovy:issue"));
        String key = jira.createIssue("alice", Map.of("project", "SHA", "issuetype", "Task", "summary", "one")).getKey();
        assertEquals(true, jira.transition("alice", key, "Finish").isTaken());
        // The expected text is 'shared ' followed by the summary "one".
        assertEquals("shared one", jira.issue(key).getDescription());

        // Usages are grouped by kind, and the post-function added above is listed under
        // TRANSITION.
        Map<String, Object> usages = (Map<String, Object>) ((Map<String, Object>) jira.rest("admin", "GET", "/shared-actions/" + shared.get("id"), null).getJson()).get("usages");
        assertEquals("Finish", ((List<Map<String, Object>>) usages.get("TRANSITION")).get(0).get("transName"));
        Map<String, Object> fromWorkflow = (Map<String, Object>) jira.rest("admin", "POST",
                "/shared-actions/fromWorkflowExtension?name=copied&workflowName=shared-wf&workflowMode=live&transition=11&position=3", null).getJson();
        // A shared action built from a workflow extension comes back as a draft.
        assertEquals(true, fromWorkflow.get("draft"));
        assertEquals(204, jira.rest("admin", "PUT", "/shared-actions/" + fromWorkflow.get("id"), null).status);
        // Copying a shared action answers 204, while copying a shared validator answers 200.
        assertEquals(204, jira.rest("admin", "POST", "/shared-actions/" + shared.get("id") + "/copy", null).status);
        // Sorting is by String order, where 'C' comes before 'c', so "Copy of mark" precedes
        // "copied".
        assertEquals(List.of("Copy of mark", "copied", "mark"), names());
        // A user who is not an admin is refused.
        assertEquals(403, jira.rest("alice", "GET", "/shared-actions", null).status);
    }

    @SuppressWarnings("unchecked")
    private static List<String> names() throws Exception {
        return ((List<Map<String, Object>>) jira.rest("admin", "GET", "/shared-actions?skipUsages=true", null).getJson()).stream()
                .map(a -> (String) a.get("name")).sorted().collect(java.util.stream.Collectors.toList());
    }
}
