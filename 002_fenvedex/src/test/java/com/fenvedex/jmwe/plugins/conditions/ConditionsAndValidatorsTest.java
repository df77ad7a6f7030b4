package com.fenvedex.jmwe.plugins.conditions;

import com.atlassian.jira.issue.MutableIssue;
import com.fenvedex.HostTest;
import com.opensymphony.workflow.basic.BasicWorkflowContext;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jira.standin.Host;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Conditions (their own check, behind the licence gate) and validators (through a transition) added to a workflow's transitions. */
class ConditionsAndValidatorsTest extends HostTest {
    private static final String WF = "CV";
    private static String blocks;

    @BeforeAll
    static void setUp() {
        jira.user("alice");
        jira.user("bob");
        jira.addToGroup("alice", "approvers");
        jira.project(WF, "Conditions and validators", "admin");
        jira.issueType("Task", false);
        jira.issueType("Sub-task", true);
        // The "direction:link type id" form the modules take for selectedLinkType.
        blocks = "outward:" + jira.linkType("Blocks", "blocks", "is blocked by").getId();
        List<String> checked = List.of("Linked", "Linked status", "User", "Field required", "Field changed", "Single value", "Comment",
                "Link validator", "Link status validator", "Parent status", "User validator");
        // A mutable copy, because the checked modules' transitions are appended below.
        List<List<String>> transitions = new ArrayList<>(List.of(List.of("Start", "Open", "In Progress"), List.of("Finish", "*", "Done")));
        // Each checked module gets its own transition from any status to Done, so modules added by
        // one test never guard another test's transition.
        checked.forEach(name -> transitions.add(List.of(name, "*", "Done")));
        jira.workflow(WF, List.of("Open", "In Progress", "Done"), transitions);
        jira.useWorkflow(WF, WF);
    }

    private static String create(Map<String, ?> fields) {
        Map<String, Object> all = new HashMap<>(Map.of("project", WF, "issuetype", "Task", "summary", "an issue"));
        all.putAll(fields);
        return jira.createIssue("admin", all).getKey();
    }

    private static Host.TransitionResult take(String user, String key, String transition) {
        return jira.transition(user, key, transition);
    }

    /** The condition's own check, with the args its factory put on the transition. */
    private static boolean passes(Class<? extends LicensedCondition> type, String transition, String key, String user) throws Exception {
        // The condition is the last one in the first condition group, so after a test re-adds a
        // module this reads the newest args.
        ConditionsDescriptor conditions = (ConditionsDescriptor) jira.workflows.getAction(WF, transition).getRestriction().getConditions().get(0);
        Map args = ((ConditionDescriptor) conditions.getConditions().get(conditions.getConditions().size() - 1)).getArgs();
        // Log in first, so a condition that looks at the current user sees this one.
        jira.loginAs(user);
        MutableIssue issue = jira.issue(key);
        // Same variables a transition would pass: the issue twice, and a context carrying the
        // caller's key.
        return jira.container.create(type).doPassesCondition(Map.of("issue", issue, "originalissueobject", issue,
                "context", new BasicWorkflowContext(jira.user(user).getKey())), args, null);
    }

    private static String status(String name) {
        return jira.status(name).getId();
    }

    @Test
    void linkedIssuesConditionCountsTheLinksItsScriptAccepts() throws Exception {
        jira.addModule(WF, "Linked", "LinkedIssuesCondition", Map.of("selectedLinkType", blocks, "minLinkedIssues", "1",
                "maxLinkedIssues", "", "conditionMode", "requireLinks", "groovyExpression", "linkedIssue.summary.contains('backend')"));
        // Only links whose issue the script accepts count: "issue" has one, "other" has none, and
        // a fresh issue has no links at all.
        String issue = create(Map.of()), other = create(Map.of());
        jira.link("admin", issue, "Blocks", create(Map.of("summary", "backend work")));
        jira.link("admin", other, "Blocks", create(Map.of("summary", "frontend work")));
        assertTrue(passes(LinkedIssuesCondition.class, "Linked", issue, "admin"));
        assertFalse(passes(LinkedIssuesCondition.class, "Linked", other, "admin"));
        assertFalse(passes(LinkedIssuesCondition.class, "Linked", create(Map.of()), "admin"));
        // The forbidding condition is appended after the first one and is the one checked from
        // here on. "other" passes because its only link is rejected by the script.
        jira.addModule(WF, "Linked", "LinkedIssuesCondition", Map.of("selectedLinkType", blocks, "minLinkedIssues", "",
                "maxLinkedIssues", "", "conditionMode", "forbidLinks", "groovyExpression", "linkedIssue.summary.contains('backend')"));
        assertTrue(passes(LinkedIssuesCondition.class, "Linked", other, "admin"));
    }

    @Test
    void linkedIssuesStatusConditionWantsEveryLinkedIssueInTheStatuses() throws Exception {
        jira.addModule(WF, "Linked status", "LinkedIssuesStatusCondition", Map.of("selectedLinkType", blocks,
                "issue_statuses", List.of(status("In Progress")), "conditionMode", "all-in-status"));
        String issue = create(Map.of()), blocked = create(Map.of());
        jira.link("admin", issue, "Blocks", blocked);
        // The blocked issue is still Open, not In Progress.
        assertFalse(passes(LinkedIssuesStatusCondition.class, "Linked status", issue, "admin"));
        jira.transition("admin", blocked, "Start");
        assertTrue(passes(LinkedIssuesStatusCondition.class, "Linked status", issue, "admin"));
        // "one Story Done": a Done issue of another type does not count
        jira.addModule(WF, "Linked status", "LinkedIssuesStatusCondition", Map.of("selectedLinkType", blocks, "issue_statuses", List.of(status("Done")),
                "conditionMode", "one-in-status", "selectedIssueType", jira.issueType("Story", false).getId()));
        String story = create(Map.of("issuetype", "Story"));
        jira.link("admin", issue, "Blocks", story);
        jira.transition("admin", blocked, "Finish");
        assertFalse(passes(LinkedIssuesStatusCondition.class, "Linked status", issue, "admin"));
        jira.transition("admin", story, "Finish");
        assertTrue(passes(LinkedIssuesStatusCondition.class, "Linked status", issue, "admin"));
    }

    @Test
    void userConditionChecksTheGroupAndTheGateLetsTheTransitionThroughWithoutLicence() throws Exception {
        jira.addModule(WF, "User", "GenericUserCondition", Map.of("fromUserType", "currentUser",
                "conditionMode", "all-user-condition", "groupsToCheck", "approvers"));
        String issue = create(Map.of());
        assertTrue(passes(GenericUserCondition.class, "User", issue, "alice"));
        assertFalse(passes(GenericUserCondition.class, "User", issue, "bob"));
        // Bob fails the condition's own check, yet he can take the transition: without a licence
        // the gate lets it through.
        assertTrue(take("bob", issue, "User").isTaken());
        // The voter condition has no group, so alice's membership of approvers no longer helps
        // her.
        jira.addModule(WF, "User", "GenericUserCondition", Map.of("fromUserType", "currentUser",
                "conditionMode", "all-user-condition", "isVoter", "yes"));
        jira.issues.addVote(jira.user("bob"), jira.issue(issue));
        assertTrue(passes(GenericUserCondition.class, "User", issue, "bob"));
        assertFalse(passes(GenericUserCondition.class, "User", issue, "alice"));
    }

    @Test
    void fieldRequiredValidatorRefusesAnEmptyField() {
        String team = jira.customField("Team", "textfield", List.of()).getId();
        // %field% becomes the field's name, but the error is keyed by the field's id.
        jira.addModule(WF, "Field required", "FieldRequiredValidator", Map.of("field", team, "errorMessage", "%field% is required"));
        String issue = create(Map.of());
        assertEquals("Team is required", take("admin", issue, "Field required").errors.getErrors().get(team));
        // The screen value is given by field name. The null is the comment.
        assertTrue(jira.transition("admin", issue, "Field required", null, Map.of("Team", "Core")).isTaken());
    }

    /** Validators without a factory take their args as an imported workflow gives them. */
    private static void addWithArgs(String transition, String module, Map<String, String> args) {
        jira.addModule(WF, transition, module, Map.of());
        List<?> validators = jira.workflows.getAction(WF, transition).getValidators();
        ((ValidatorDescriptor) validators.get(validators.size() - 1)).getArgs().putAll(args);
    }

    @Test
    void fieldChangedValidatorWantsTheFieldChangedOnTheTransition() {
        addWithArgs("Field changed", "FieldChangedValidator", Map.of("fieldKey", "priority"));
        String issue = create(Map.of());
        // The error is keyed by the field key, while the message names the field.
        assertEquals("The field Priority must be changed during this transition.", take("admin", issue, "Field changed").errors.getErrors().get("priority"));
        assertTrue(jira.transition("admin", issue, "Field changed", null, Map.of("priority", "High")).isTaken());
    }

    @Test
    void fieldHasSingleValueValidatorRefusesTwoValues() {
        addWithArgs("Single value", "FieldHasSingleValueValidator", Map.of("fieldKey", "labels"));
        assertFalse(take("admin", create(Map.of("labels", List.of("x", "y"))), "Single value").isTaken());
        assertTrue(take("admin", create(Map.of("labels", List.of("x"))), "Single value").isTaken());
    }

    @Test
    void commentRequiredValidatorExemptsTheGroups() {
        addWithArgs("Comment", "CommentRequiredValidator", Map.of("hidGroupsList", "approvers@@"));
        // Bob is not in approvers, so he needs a comment; alice is exempt.
        assertFalse(take("bob", create(Map.of()), "Comment").isTaken());
        assertTrue(jira.transition("bob", create(Map.of()), "Comment", "done", null).isTaken());
        assertTrue(take("alice", create(Map.of()), "Comment").isTaken());
    }

    @Test
    void issueLinkingValidatorWantsALinkMadeOnTheTransitionScreen() throws Exception {
        jira.addModule(WF, "Link validator", "IssueLinkingValidator", Map.of("selectedLinkType", blocks, "errorMessage", "Link a blocked issue",
                "minLinkedIssues", "1", "maxLinkedIssues", "", "validatorMode", "requireNewLinks"));
        String issue = create(Map.of()), blocked = create(Map.of());
        jira.link("admin", issue, "Blocks", create(Map.of()));
        // The link made before the transition does not count toward requireNewLinks.
        assertEquals("Link a blocked issue", take("admin", issue, "Link validator").errors.getErrors().get("issuelinks"));
        // Link screen fields: "blocks" is the outward description of the link type, and
        // issuelinks-issues is the target key.
        assertTrue(jira.transition("admin", issue, "Link validator", null, Map.of("issuelinks", "issuelinks",
                "issuelinks-linktype", "blocks", "issuelinks-issues", blocked)).isTaken());
        // The link made on the screen runs from the transitioned issue to "blocked".
        assertEquals(jira.issue(issue).getId(), jira.links.getInwardLinks(jira.issue(blocked).getId()).get(0).getSourceId());
        jira.addModule(WF, "Link validator", "IssueLinkingValidator", Map.of("selectedLinkType", blocks, "errorMessage", "No backend blocker",
                "minLinkedIssues", "", "maxLinkedIssues", "", "validatorMode", "forbidLinks", "groovyExpression", "linkedIssue.summary.contains('backend')"));
        // The new link's issue is titled "an issue", not "backend", so the forbidding script lets
        // it through.
        assertTrue(jira.transition("admin", create(Map.of()), "Link validator", null, Map.of("issuelinks", "issuelinks",
                "issuelinks-linktype", "blocks", "issuelinks-issues", blocked)).isTaken());
    }

    @Test
    void linkedIssuesStatusValidatorWantsTheLinkedIssuesDone() throws Exception {
        jira.addModule(WF, "Link status validator", "LinkedIssuesStatusValidator", Map.of("selectedLinkType", blocks,
                "issue_statuses", List.of(status("Done")), "conditionMode", "all-in-status", "errorMessage", "Blocked issues must be Done"));
        String issue = create(Map.of()), blocked = create(Map.of());
        jira.link("admin", issue, "Blocks", blocked);
        assertFalse(take("admin", issue, "Link status validator").isTaken());
        jira.transition("admin", blocked, "Finish");
        assertTrue(take("admin", issue, "Link status validator").isTaken());
    }

    @Test
    void parentStatusValidatorChecksTheParentOfASubTask() {
        jira.addModule(WF, "Parent status", "ParentStatusValidator", Map.of("issue_statuses", List.of(status("In Progress"))));
        String parent = create(Map.of());
        String subTask = create(Map.of("issuetype", "Sub-task", "parent", parent));
        // This is a general error message, not a field error, and it names the allowed statuses.
        assertEquals(List.of("The parent issue must be in one of these statuses: [In Progress]."),
                List.copyOf(take("admin", subTask, "Parent status").errors.getErrorMessages()));
        jira.transition("admin", parent, "Start");
        assertTrue(take("admin", subTask, "Parent status").isTaken());
    }

    @Test
    void userValidatorChecksTheProjectRole() {
        jira.addToRole("alice", WF, "Developers");
        jira.addModule(WF, "User validator", "GenericUserValidator", Map.of("fromUserType", "currentUser", "conditionMode", "all-user-condition",
                "rolesToCheck", String.valueOf(jira.projects.getProjectRole("Developers").getId()), "errorMessage", "Only developers"));
        assertEquals(List.of("Only developers"), List.copyOf(take("bob", create(Map.of()), "User validator").errors.getErrorMessages()));
        assertTrue(take("alice", create(Map.of()), "User validator").isTaken());
    }
}
