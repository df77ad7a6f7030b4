package com.fenvedex.jmwe.integrations;

import com.fenvedex.HostTest;
import com.fenvedex.jmwe.tabpanels.TransitionIssueAction;
import jira.standin.Host;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J61-J67: the issue tab, the web condition, the REST helpers, Configuration Manager and cloud migration. */
class IntegrationsTest extends HostTest {
    @BeforeAll
    static void project() {
        jira.user("alice");
        jira.project("INT", "Integrations", "admin");
    }

    @Test
    void transitionsTabListsTheTransitionsTakenAndFollowsThePreference() throws Exception {
        String key = jira.createIssue("alice", Map.of("project", "INT", "issuetype", "Task", "summary", "tab")).getKey();
        jira.transition("alice", key, "Start Progress");
        Thread.sleep(5); // history steps finished at distinct instants, as transitions taken by hand are
        jira.transition("admin", key, "Resolve Issue");

        List<String> rows = jira.issueTab("alice", key, "transitions-tabpanel").stream()
                .filter(TransitionIssueAction.class::isInstance).map(TransitionIssueAction.class::cast)
                .map(a -> a.getTransitionName() + ":" + (a.getNewStatus() == null ? "" : a.getNewStatus().getName())
                        + ":" + (a.getAuthor() == null ? "" : a.getAuthor().getName()))
                .collect(Collectors.toList());
        assertEquals(List.of("Create:Open:alice", "Start Progress:In Progress:alice", "Resolve Issue:Resolved:admin", "null::"), rows);

        jira.rest("admin", "POST", "/prefs/showTransitionsTab", "SCRIPTED");
        jira.rest("admin", "POST", "/prefs/showTransitionsTabScript", "currentUser.name == 'admin'");
        assertNull(jira.issueTab("alice", key, "transitions-tabpanel"));
        assertEquals(5, jira.issueTab("admin", key, "transitions-tabpanel").size());
        jira.rest("admin", "POST", "/prefs/showTransitionsTab", "NEVER");
        assertNull(jira.issueTab("admin", key, "transitions-tabpanel"));
        jira.rest("admin", "POST", "/prefs/showTransitionsTab", "ALWAYS");
    }

    @Test
    void pageBasedWebConditionShowsOnAllowedPagesOnly() {
        assertTrue(jira.webItemShown("admin", "execution-logs-link", "/secure/admin/workflows/AddWorkflowTransitionFunctionParams.jspa"));
        assertFalse(jira.webItemShown("admin", "execution-logs-link", "/secure/ViewIssue.jspa"));
    }

    @Test
    void workflowsApiListsWorkflowsAndDraftsForAdminsOnly() throws Exception {
        jira.workflow("Review", List.of("Draft", "Approved"), List.of(List.of("Approve", "Draft", "Approved")));
        jira.project("REV", "Reviews", "admin");
        jira.useWorkflow("REV", "Review");
        jira.draftWorkflow("Review");

        Map<?, ?> all = (Map<?, ?>) jira.rest("admin", "GET", "/workflows", null).getJson();
        assertEquals(List.of(Map.of("name", "Review", "displayName", "Review (Draft)", "isDraft", true)), all.get("draftWorkflows"));
        assertEquals(2, ((List<?>) all.get("activeWorkflows")).size());
        assertEquals(List.of(Map.of("name", "Create", "id", 1), Map.of("name", "Approve", "id", 11)),
                ((Map<?, ?>) jira.rest("admin", "GET", "/workflows/workflow?workflowName=Review", null).getJson()).get("transitions"));
        assertEquals(List.of(Map.of("name", "Approve", "id", 11)),
                ((Map<?, ?>) jira.rest("admin", "GET", "/workflows/workflow/draft?workflowName=Review", null).getJson()).get("transitions"));
        assertEquals(404, jira.rest("admin", "GET", "/workflows/workflow/draft?workflowName=jira", null).status);
        assertEquals(401, jira.rest("alice", "GET", "/workflows", null).status);
    }
}
