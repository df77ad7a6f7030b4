package com.fenvedex.jmwe.integrations;

import com.fenvedex.HostTest;
import com.fenvedex.jmwe.tabpanels.TransitionIssueAction;
import jira.standin.CloudMigration;
import jira.standin.Host;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The issue tab, the web condition, the REST helpers, Configuration Manager and cloud migration. */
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
        // Each row is named, status and author of one step, with the author being the user who
        // took the transition. The last row carries no transition name, status or author.
        assertEquals(List.of("Create:Open:alice", "Start Progress:In Progress:alice", "Resolve Issue:Resolved:admin", "null::"), rows);

        jira.rest("admin", "POST", "/prefs/showTransitionsTab", "SCRIPTED");
        jira.rest("admin", "POST", "/prefs/showTransitionsTabScript", "currentUser.name == 'admin'");
        // In SCRIPTED mode the script runs for each viewer: it hides the tab from alice (null) and
        // shows it to admin.
        assertNull(jira.issueTab("alice", key, "transitions-tabpanel"));
        // size counts every entry of the tab, not only the TransitionIssueAction rows filtered
        // above.
        assertEquals(5, jira.issueTab("admin", key, "transitions-tabpanel").size());
        jira.rest("admin", "POST", "/prefs/showTransitionsTab", "NEVER");
        assertNull(jira.issueTab("admin", key, "transitions-tabpanel"));
        // The preference is put back because jira is shared by every test of this class.
        jira.rest("admin", "POST", "/prefs/showTransitionsTab", "ALWAYS");
    }

    @Test
    void pageBasedWebConditionShowsOnAllowedPagesOnly() {
        // The link shows on the page that edits post-function parameters and stays hidden on the
        // issue view.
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
        // A draft is listed under its workflow name, with "(Draft)" added to the display name
        // only.
        assertEquals(List.of(Map.of("name", "Review", "displayName", "Review (Draft)", "isDraft", true)), all.get("draftWorkflows"));
        assertTrue(((List<?>) all.get("activeWorkflows")).contains(Map.of("name", "Review", "displayName", "Review", "isDraft", false)));
        // The live workflow lists Create (1) and Approve (11). The draft lists only Approve,
        // without the initial Create action.
        assertEquals(List.of(Map.of("name", "Create", "id", 1), Map.of("name", "Approve", "id", 11)),
                ((Map<?, ?>) jira.rest("admin", "GET", "/workflows/workflow?workflowName=Review", null).getJson()).get("transitions"));
        assertEquals(List.of(Map.of("name", "Approve", "id", 11)),
                ((Map<?, ?>) jira.rest("admin", "GET", "/workflows/workflow/draft?workflowName=Review", null).getJson()).get("transitions"));
        // The workflow "jira" has no draft, so the request answers 404. A non-admin gets 401 here,
        // not 403.
        assertEquals(404, jira.rest("admin", "GET", "/workflows/workflow/draft?workflowName=jira", null).status);
        assertEquals(401, jira.rest("alice", "GET", "/workflows", null).status);
    }

    @Test
    void requiredFieldsOfATransitionAndOfTheCreateScreen() throws Exception {
        jira.workflow("Checks", List.of("Open", "Done"), List.of(List.of("Approve", "Open", "Done")));
        long projectId = jira.project("CHK", "Checks", "admin").getId();
        jira.useWorkflow("CHK", "Checks");
        String team = jira.customField("Team", "textfield", List.of()).getId();
        jira.addModule("Checks", "Approve", "FieldRequiredValidator", Map.of("field", team));
        // The due date is required only when the conditional script holds, that is for the issue
        // whose summary is "urgent".
        jira.addModule("Checks", "Approve", "FieldRequiredValidator", Map.of("field", "duedate", "conditionalValidation", "yes",
                "conditionalValidationScript", "issue.summary == 'urgent'", "showAsterisk", "yes"));
        jira.addModule("Checks", "Approve", "CommentRequiredValidator", Map.of());
        jira.addModule("Checks", "Create", "FieldRequiredValidator", Map.of("field", "assignee"));
        int approve = jira.workflows.getAction("Checks", "Approve").getId();
        for (String summary : List.of("normal", "urgent")) {
            // The assignee is given because the Create transition now has a validator requiring
            // it.
            long issueId = jira.createIssue("admin", Map.of("project", "CHK", "issuetype", "Task", "summary", summary, "assignee", "admin")).getId();
            List<?> fields = (List<?>) jira.rest("alice", "GET", "/validators/required-fields?issueId=" + issueId + "&transitionId=" + approve, null).getJson();
            // Order is not asserted. The comment validator is reported as "comment".
            assertEquals(summary.equals("urgent") ? Set.of(team, "comment", "duedate") : Set.of(team, "comment"), Set.copyOf(fields));
        }
        // Asking by project and issue type returns the requirements of the Create transition.
        assertEquals(List.of("assignee"), jira.rest("alice", "GET", "/validators/required-fields?projectId=" + projectId
                + "&issueTypeId=" + jira.issueType("Task", false).getId(), null).getJson());
        // An unknown issue id answers 400.
        assertEquals(400, jira.rest("alice", "GET", "/validators/required-fields?issueId=999999&transitionId=11", null).status);
    }

    @Test
    void postFunctionEditorHelpers() throws Exception {
        String select = jira.customField("Platform", "select", List.of("Linux")).getId();
        String text = jira.customField("Notes", "textfield", List.of()).getId();
        // A select field can take new options and a text field cannot.
        assertEquals(true, jira.rest("admin", "GET", "/post-functions/can-create-option?fieldId=" + select, null).getJson());
        assertEquals(false, jira.rest("admin", "GET", "/post-functions/can-create-option?fieldId=" + text, null).getJson());
        assertEquals("Stop Progress", jira.rest("admin", "GET", "/post-functions/transition-name?transition=21&workflow=jira", null).body);
        // An unknown transition id yields an empty body rather than an error status.
        assertEquals("", jira.rest("admin", "GET", "/post-functions/transition-name?transition=99&workflow=jira", null).body);
    }

    @Test
    void cloudMigrationUploadsTheAppData() throws Exception {
        jira.links.createIssueLinkType("Epic-Story Link", "is Epic of", "has Epic", "jira_gh_epic_story");
        // The id is a string because the mapping comes back as JSON object keys.
        String epic = String.valueOf(jira.linkType("Epic-Story Link", null, null).getId());
        String plugin = Host.PLUGIN_KEY;
        jira.rest("admin", "PUT", "/event-actions", Map.of("name", "on any event", "projects", List.of(), "issueTypes", List.of(),
                "enable", true, "event", Map.of("eventId", 1), "postFunctions", List.of(Map.of("pluginModuleKey", plugin + ":GroovyFunction",
                        "order", 1, "configuration", "<function type=\"class\"><arg name=\"class.name\">com.fenvedex.jmwe.plugins.functions.GroovyFunction"
                                + "</arg><arg name=\"groovyExpression\">1</arg></function>"))));

        List<CloudMigration.Transfer> transfers = jira.migrateToCloud("https://example.atlassian.net");
        assertEquals(1, transfers.size());
        assertEquals(plugin, transfers.get(0).cloudAppKey);
        assertEquals("CommentRequiredValidator", transfers.get(0).workflowRuleMappings.get("com.fenvedex.jmwe.plugins.validators.CommentRequiredValidator"));
        Map<?, ?> appData = new ObjectMapper().readValue(transfers.get(0).appData.get("appData"), Map.class);
        assertEquals("Epic-Story Link", ((Map<?, ?>) appData.get("systemLinkTypeMapping")).get(epic));
        // The count includes the event action created above.
        assertEquals(1, appData.get("eventActionsCount"));
        assertEquals(jira.applicationProperties.getText("jira.baseurl"), appData.get("jiraSourceInstance"));
        // This host has no SEN, so the field is null.
        assertNull(appData.get("jiraSourceSEN"));
    }
}
