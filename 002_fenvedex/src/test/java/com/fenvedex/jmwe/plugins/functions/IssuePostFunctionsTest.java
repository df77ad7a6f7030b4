package com.fenvedex.jmwe.plugins.functions;

import com.atlassian.jira.entity.property.EntityPropertyOptions;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.fenvedex.HostTest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The post-functions that change the issue itself, each added to a transition and run by taking it. */
class IssuePostFunctionsTest extends HostTest {
    private static final EntityPropertyOptions SKIP = new EntityPropertyOptions.Builder().skipPermissionChecks().build();
    private static int workflows;
    /** A script's way to a user (an ApplicationUser, not a name) by name. */
    private static final String USER = "com.atlassian.jira.component.ComponentAccessor.userManager.getUserByName";

    @BeforeAll
    static void project() throws Exception {
        jira.project("PF", "Post-functions", "admin");
        jira.rest("admin", "POST", "/prefs/throwExceptions", "ALL");
    }

    /** A new workflow of project PF: "Go" from Open to Doing, "Back" again. */
    private static String workflow() {
        String name = "wf" + ++workflows;
        jira.workflow(name, List.of("Open", "Doing"), List.of(List.of("Go", "Open", "Doing"), List.of("Back", "Doing", "Open")));
        jira.useWorkflow("PF", name);
        return name;
    }

    private static MutableIssue create(Map<String, ?> fields) {
        Map<String, Object> values = new HashMap<>(Map.of("project", "PF", "issuetype", "Task", "summary", "an issue"));
        values.putAll(fields);
        return jira.createIssue("alice", values);
    }

    private static Object value(String key, CustomField field) {
        return jira.issue(key).getCustomFieldValue(field);
    }

    private static String options(String key, CustomField field) {
        return String.valueOf(value(key, field));
    }

    @Test
    void setFieldValueSetsConstantsTemplatesScriptsAndAddsOrRemovesValues() {
        CustomField team = jira.customField("Team", "select", List.of("Red", "Blue"));
        CustomField tags = jira.customField("Tags", "multiselect", List.of("a", "b", "c"));
        String wf = workflow();
        jira.addModule(wf, "Go", "SetFieldValueFunction", Map.of("field", team.getId(), "valueType", "rawValue", "value", "Red"));
        jira.addModule(wf, "Go", "SetFieldValueFunction", Map.of("field", "description", "valueType", "template", "value", "On ${issue.key}"));
        jira.addModule(wf, "Go", "SetFieldValueFunction", Map.of("field", "summary", "valueType", "expression", "value", "issue.summary.toUpperCase()"));
        jira.addModule(wf, "Go", "SetFieldValueFunction", Map.of("field", tags.getId(), "valueType", "rawValue", "value", "b", "appendValues", "yes"));
        jira.addModule(wf, "Back", "SetFieldValueFunction", Map.of("field", tags.getId(), "valueType", "rawValue", "value", "a", "removeValues", "yes"));
        jira.addModule(wf, "Back", "SetFieldValueFunction", Map.of("field", team.getId(), "valueType", "rawValue", "value", "Blue", "copyOnlyIfNotSet", "yes"));
        String key = create(Map.of("Tags", List.of("a", "c"))).getKey();

        assertTrue(jira.transition("alice", key, "Go").isTaken());
        MutableIssue issue = jira.issue(key);
        assertEquals(List.of("Red", "On " + key, "AN ISSUE", "[b, a, c]"),
                List.of(options(key, team), issue.getDescription(), issue.getSummary(), options(key, tags)));
        assertTrue(jira.transition("alice", key, "Back").isTaken());
        assertEquals(List.of("Red", "[b, c]"), List.of(options(key, team), options(key, tags)));

        jira.addModule(wf, "Go", "SetFieldValueFunction", Map.of("field", "nosuchfield", "valueType", "rawValue", "value", "x"));
        assertTrue(jira.transition("alice", key, "Go").errors.getErrorMessages().contains("Error while executing function : field [nosuchfield] not found"));
    }

    @Test
    void clearFieldValueClearsSeveralFields() {
        CustomField team = jira.customField("Team", "select", List.of("Red", "Blue"));
        String wf = workflow();
        jira.addModule(wf, "Go", "ClearFieldValueFunction", Map.of("fields", team.getId() + ",description"));
        String key = create(Map.of("Team", "Red", "description", "text")).getKey();
        jira.transition("alice", key, "Go");
        assertEquals(List.of("Doing", "null", "null"), List.of(jira.issue(key).getStatus().getName(), options(key, team), String.valueOf(jira.issue(key).getDescription())));
    }

    @Test
    void copyValueFromOtherFieldCopiesAndAppendsTheValueBeforeTheTransition() {
        String wf = workflow();
        jira.addModule(wf, "Go", "CopyValueFromOtherFieldPostFunction", Map.of());
        jira.moduleArgs(wf, "Go", "CopyValueFromOtherFieldPostFunction").putAll(Map.of("sourceField", "summary", "destinationField", "description"));
        jira.addModule(wf, "Go", "CopyValueFromOtherFieldPostFunction", Map.of());
        jira.moduleArgs(wf, "Go", "CopyValueFromOtherFieldPostFunction").putAll(Map.of("sourceField", "labels", "destinationField", "labels",
                "appendValues", "yes", "oldValue", "yes"));
        String key = create(Map.of("labels", List.of("old"))).getKey();
        jira.transition("alice", key, "Go", null, Map.of("summary", "copied", "labels", List.of("new")));
        assertEquals(List.of("copied", List.of("new", "old")), List.of(jira.issue(key).getDescription(),
                jira.issue(key).getLabels().stream().map(Label::getLabel).collect(Collectors.toList())));
    }

    @Test
    void increaseFieldValueAddsOne() {
        CustomField count = jira.customField("Count", "float", null);
        String wf = workflow();
        jira.addModule(wf, "Go", "IncreaseFieldValueFunction", Map.of());
        jira.moduleArgs(wf, "Go", "IncreaseFieldValueFunction").put("field", count.getId());
        jira.addModule(wf, "Back", "IncreaseFieldValueFunction", Map.of(), true); // after "store the issue": stores it itself
        jira.moduleArgs(wf, "Back", "IncreaseFieldValueFunction").put("field", count.getId());
        String key = create(Map.of()).getKey();
        jira.transition("alice", key, "Go");
        jira.transition("alice", key, "Back");
        jira.transition("alice", key, "Go");
        assertEquals(3.0, value(key, count));
        assertEquals(3, jira.history(key).stream().filter(item -> "Count".equals(item.getField())).count());
    }

    @Test
    void setEntityPropertySetsIssueProjectAndUserProperties() throws Exception {
        String wf = workflow();
        jira.addModule(wf, "Go", "SetEntityPropertyValueFunction", Map.of("entity", "issue", "propertyName", "on", "value", "{\"key\":\"${issue.key}\"}"));
        jira.addModule(wf, "Go", "SetEntityPropertyValueFunction", Map.of("entity", "project", "propertyName", "last", "valueType", "expression", "value", "'\"' + issue.key + '\"'"));
        jira.addModule(wf, "Go", "SetEntityPropertyValueFunction", Map.of("entity", "user", "propertyName", "last", "value", "\"${issue.key}\""));
        MutableIssue issue = create(Map.of());
        jira.transition("bob", issue.getKey(), "Go");
        List<EntityPropertyService.PropertyResult> results = List.of(jira.issueProperties.getProperty(null, issue.getId(), "on", SKIP),
                jira.projectProperties.getProperty(null, issue.getProjectId(), "last", SKIP), jira.userProperties.getProperty(null, jira.user("bob").getId(), "last", SKIP));
        assertEquals(List.of("{\"key\":\"" + issue.getKey() + "\"}", "\"" + issue.getKey() + "\"", "\"" + issue.getKey() + "\""),
                results.stream().map(r -> r.getEntityProperty().get().getValue()).collect(Collectors.toList()));
        // a value that is not JSON: the function's own (long) message refuses the transition, and the failure is logged
        jira.addModule(wf, "Back", "SetEntityPropertyValueFunction", Map.of("entity", "issue", "propertyName", "note", "value", "plain ${issue.key} words"));
        assertTrue(jira.transition("bob", issue.getKey(), "Back").errors.getErrorMessages().toString().contains("The property value must be valid JSON"));
        assertTrue(jira.rest("admin", "GET", "/logs", null).body.contains("Property could not be set"));
        // a blank value for a property that is not set yet leaves nothing to delete: the transition is taken
        String blank = workflow();
        jira.addModule(blank, "Go", "SetEntityPropertyValueFunction", Map.of("entity", "issue", "propertyName", "unset", "value", ""));
        assertTrue(jira.transition("bob", create(Map.of()).getKey(), "Go").isTaken());
    }

    private static String roleMembers() {
        jira.addToRole("bob", "PF", "Developers");
        jira.addToRole("carol", "PF", "Developers");
        jira.addToRole("dave", "PF", "Testers");
        return String.valueOf(jira.projects.getProjectRole("Developers").getId());
    }

    @Test
    @SuppressWarnings("unchecked")
    void assignIssueAssignsToUsersFoundEachWayAndRefusesUnassignableOnes() {
        roleMembers();
        jira.user("bobby"); // the script's "bob" still finds bob alone
        CustomField reviewer = jira.customField("Reviewer", "userpicker", null);
        List<List<Object>> ways = List.of(List.of("bob", Map.of("assignmentType", "specificUser", "user", "bob")),
                List.of("carol", Map.of("assignmentType", "userFromField", "field", reviewer.getId())),
                List.of("dave", Map.of("assignmentType", "roleMember", "role", jira.projects.getProjectRole("Testers").getId())),
                List.of("admin", Map.of("assignmentType", "componentLead", "component", jira.projects.create("Core", null, "admin", 0, jira.project("PF", null, null).getId()).getId())),
                List.of("bob", Map.of("assignmentType", "script", "script", USER + "('bob')")),
                List.of("admin", Map.of("assignmentType", "projectDefault")),
                List.of("carol", Map.of("assignmentType", "specificUser", "user", "carol", "assignmentBehavior", "onlyAutomatic")));
        for (List<Object> way : ways) {
            Map<String, Object> args = new HashMap<>(Map.of("assignmentBehavior", "always", "throwIfNoMatch", "yes"));
            args.putAll((Map<String, Object>) way.get(1));
            String wf = workflow();
            jira.addModule(wf, "Go", "AssignIssueFunction", args);
            String key = create(Map.of("Reviewer", "carol")).getKey();
            assertTrue(jira.transition("alice", key, "Go").isTaken());
            assertEquals(way.get(0), jira.issue(key).getAssignee().getName());
        }
        String wf = workflow();
        jira.addModule(wf, "Go", "AssignIssueFunction", Map.of("assignmentBehavior", "always", "assignmentType", "specificUser", "user", "alice"));
        assertTrue(jira.transition("alice", create(Map.of()).getKey(), "Go").errors.getErrorMessages().contains("alice(alice) cannot be set as the assignee: check the project permissions for that user"));
    }

    @Test
    void assignToLastRoleMemberAssignsTheLastDeveloperUnlessOneIsChosen() {
        String developers = roleMembers();
        String wf = workflow();
        jira.addModule(wf, "Back", "AssignToLastRoleMemberFunction", Map.of("jira.projectrole.id", developers, "assigneeMode", "default"));
        String key = create(Map.of("assignee", "bob")).getKey();
        jira.editIssue("alice", key, Map.of("assignee", "carol"));
        jira.editIssue("alice", key, Map.of("assignee", "dave"));
        jira.transition("alice", key, "Go");
        jira.transition("alice", key, "Back");
        assertEquals("carol", jira.issue(key).getAssignee().getName());
        jira.transition("alice", key, "Go", null, Map.of("assignee", "dave"));
        jira.transition("alice", key, "Back", null, Map.of("assignee", "bob"));
        assertEquals("bob", jira.issue(key).getAssignee().getName());
    }

    @Test
    void returnToPreviousStatusGoesBackByTransitionOrBySettingTheStatus() {
        String wf = "return";
        jira.workflow(wf, List.of("Open", "Doing", "Waiting"), List.of(List.of("Start", "Open", "Doing"), List.of("Ask", "*", "Waiting"),
                List.of("To Doing", "Waiting", "Doing"), List.of("Resume", "Waiting", "Waiting"), List.of("Set back", "Waiting", "Waiting")));
        jira.useWorkflow("PF", wf);
        jira.addModule(wf, "Resume", "ReturnToPreviousStatusFunction", Map.of("useTransition", "yes"), true);
        jira.addModule(wf, "Set back", "ReturnToPreviousStatusFunction", Map.of(), true);
        String key = create(Map.of()).getKey();
        jira.transition("alice", key, "Start");
        jira.transition("alice", key, "Ask");
        assertEquals("Doing", jira.transition("alice", key, "Resume").issue.getStatus().getName());
        jira.transition("alice", key, "Ask");
        assertEquals("Doing", jira.transition("alice", key, "Set back").issue.getStatus().getName());
    }

    @Test
    void emailIssueMailsTheReporterUsersGroupsAndAddressesFromTemplates() throws Exception {
        jira.addToGroup("carol", "reviewers");
        jira.user("bob");
        jira.user("dave");
        String wf = workflow();
        jira.addModule(wf, "Go", "EmailIssueFunction", Map.of("toReporter", "yes", "toUserFields", "assignee", "toUsersScript", "[" + USER + "('dave')]",
                "toGroups", "reviewers", "toEmailAddresses", "boss@example.com", "subject", "[${issue.key}] moved", "textBody", "Hi ${recipient.name}",
                "useFromName", "yes", "fromName", "JMWE on ${issue.key}", "excludeUsersScript", USER + "('carol')"), true);
        jira.moduleArgs(wf, "Go", "EmailIssueFunction").put("attachments", "all-attachments");
        jira.moduleArgs(wf, "Go", "EmailIssueFunction").put("toVoters", "yes");
        jira.addModule(wf, "Back", "EmailIssueFunction", Map.of("toUsers", "nobody", "subject", "x", "textBody", "y"), true);
        String key = create(Map.of("assignee", "bob")).getKey();
        jira.attachments.create(jira.issue(key), "notes.txt", "text/plain", "hello".getBytes());
        jira.issues.addVote(jira.user("erin"), jira.issue(key));
        int before = jira.mails().size();
        jira.transition("alice", key, "Go");
        assertEquals(List.of("alice@example.com [" + key + "] moved <p>Hi alice</p>", "bob@example.com [" + key + "] moved <p>Hi bob</p>",
                        "boss@example.com [" + key + "] moved <p>Hi boss@example.com</p>", "dave@example.com [" + key + "] moved <p>Hi dave</p>",
                        "erin@example.com [" + key + "] moved <p>Hi erin</p>"),
                jira.mails().stream().skip(before).map(m -> m.getTo() + " " + m.getSubject() + " " + m.getBody().trim()).sorted().collect(Collectors.toList()));
        assertEquals(List.of("JMWE on " + key), jira.mails().stream().skip(before).map(m -> m.getFromName()).distinct().collect(Collectors.toList()));
        assertEquals("notes.txt", jira.mails().get(before).getAttachments().get(0).getFileName());
        assertTrue(jira.transition("alice", key, "Back").errors.getErrorMessages().toString().contains("The user 'nobody' does not exist"));
        // a service takes "Go" as alice with nobody logged in: the address still gets its mail, as its own recipient
        String other = create(Map.of()).getKey();
        jira.issues.transition(jira.user("alice"), jira.issues.validateTransition(jira.user("alice"), jira.issue(other).getId(),
                jira.workflows.getAction(wf, "Go").getId(), jira.issues.newIssueInputParameters()));
        assertTrue(jira.mails().stream().anyMatch(m -> m.getTo().equals("boss@example.com") && m.getSubject().equals("[" + other + "] moved")
                && m.getBody().trim().equals("<p>Hi boss@example.com</p>")));
    }

    @Test
    void deleteIssueDeletesTheIssueAfterTheTransition() throws Exception {
        String wf = workflow();
        jira.addModule(wf, "Go", "DeleteIssueFunction", Map.of());
        String key = create(Map.of()).getKey();
        assertTrue(jira.transition("alice", key, "Go").isTaken());
        for (int i = 0; i < 100 && jira.issue(key) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(jira.issue(key));
    }
}
