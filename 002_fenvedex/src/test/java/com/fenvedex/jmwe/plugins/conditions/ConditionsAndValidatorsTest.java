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
        blocks = "outward:" + jira.linkType("Blocks", "blocks", "is blocked by").getId();
        List<String> jobs = List.of("J10", "J11", "J12", "J14", "J15", "J16", "J17", "J18", "J19", "J20", "J22");
        List<List<String>> transitions = new ArrayList<>(List.of(List.of("Start", "Open", "In Progress"), List.of("Finish", "*", "Done")));
        jobs.forEach(job -> transitions.add(List.of(job, "*", "Done")));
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
        ConditionsDescriptor conditions = (ConditionsDescriptor) jira.workflows.getAction(WF, transition).getRestriction().getConditions().get(0);
        Map args = ((ConditionDescriptor) conditions.getConditions().get(conditions.getConditions().size() - 1)).getArgs();
        jira.loginAs(user);
        MutableIssue issue = jira.issue(key);
        return jira.container.create(type).doPassesCondition(Map.of("issue", issue, "originalissueobject", issue,
                "context", new BasicWorkflowContext(jira.user(user).getKey())), args, null);
    }

    private static String status(String name) {
        return jira.status(name).getId();
    }

    @Test
    void linkedIssuesConditionCountsTheLinksItsScriptAccepts() throws Exception {
        jira.addModule(WF, "J10", "LinkedIssuesCondition", Map.of("selectedLinkType", blocks, "minLinkedIssues", "1",
                "maxLinkedIssues", "", "conditionMode", "requireLinks", "groovyExpression", "linkedIssue.summary.contains('backend')"));
        String issue = create(Map.of()), other = create(Map.of());
        jira.link("admin", issue, "Blocks", create(Map.of("summary", "backend work")));
        jira.link("admin", other, "Blocks", create(Map.of("summary", "frontend work")));
        assertTrue(passes(LinkedIssuesCondition.class, "J10", issue, "admin"));
        assertFalse(passes(LinkedIssuesCondition.class, "J10", other, "admin"));
        assertFalse(passes(LinkedIssuesCondition.class, "J10", create(Map.of()), "admin"));
        jira.addModule(WF, "J10", "LinkedIssuesCondition", Map.of("selectedLinkType", blocks, "minLinkedIssues", "",
                "maxLinkedIssues", "", "conditionMode", "forbidLinks", "groovyExpression", "linkedIssue.summary.contains('backend')"));
        assertTrue(passes(LinkedIssuesCondition.class, "J10", other, "admin"));
    }

    @Test
    void linkedIssuesStatusConditionWantsEveryLinkedIssueInTheStatuses() throws Exception {
        jira.addModule(WF, "J11", "LinkedIssuesStatusCondition", Map.of("selectedLinkType", blocks,
                "issue_statuses", List.of(status("In Progress")), "conditionMode", "all-in-status"));
        String issue = create(Map.of()), blocked = create(Map.of());
        jira.link("admin", issue, "Blocks", blocked);
        assertFalse(passes(LinkedIssuesStatusCondition.class, "J11", issue, "admin"));
        jira.transition("admin", blocked, "Start");
        assertTrue(passes(LinkedIssuesStatusCondition.class, "J11", issue, "admin"));
        // "one Story Done": a Done issue of another type does not count
        jira.addModule(WF, "J11", "LinkedIssuesStatusCondition", Map.of("selectedLinkType", blocks, "issue_statuses", List.of(status("Done")),
                "conditionMode", "one-in-status", "selectedIssueType", jira.issueType("Story", false).getId()));
        String story = create(Map.of("issuetype", "Story"));
        jira.link("admin", issue, "Blocks", story);
        jira.transition("admin", blocked, "Finish");
        assertFalse(passes(LinkedIssuesStatusCondition.class, "J11", issue, "admin"));
        jira.transition("admin", story, "Finish");
        assertTrue(passes(LinkedIssuesStatusCondition.class, "J11", issue, "admin"));
    }

    @Test
    void userConditionChecksTheGroupAndTheGateLetsTheTransitionThroughWithoutLicence() throws Exception {
        jira.addModule(WF, "J12", "GenericUserCondition", Map.of("fromUserType", "currentUser",
                "conditionMode", "all-user-condition", "groupsToCheck", "approvers"));
        String issue = create(Map.of());
        assertTrue(passes(GenericUserCondition.class, "J12", issue, "alice"));
        assertFalse(passes(GenericUserCondition.class, "J12", issue, "bob"));
        assertTrue(take("bob", issue, "J12").isTaken());
        jira.addModule(WF, "J12", "GenericUserCondition", Map.of("fromUserType", "currentUser",
                "conditionMode", "all-user-condition", "isVoter", "yes"));
        jira.issues.addVote(jira.user("bob"), jira.issue(issue));
        assertTrue(passes(GenericUserCondition.class, "J12", issue, "bob"));
        assertFalse(passes(GenericUserCondition.class, "J12", issue, "alice"));
    }

    @Test
    void fieldRequiredValidatorRefusesAnEmptyField() {
        String team = jira.customField("Team", "textfield", List.of()).getId();
        jira.addModule(WF, "J14", "FieldRequiredValidator", Map.of("field", team, "errorMessage", "%field% is required"));
        String issue = create(Map.of());
        assertEquals("Team is required", take("admin", issue, "J14").errors.getErrors().get(team));
        assertTrue(jira.transition("admin", issue, "J14", null, Map.of("Team", "Core")).isTaken());
    }

    /** Validators without a factory take their args as an imported workflow gives them. */
    private static void addWithArgs(String transition, String module, Map<String, String> args) {
        jira.addModule(WF, transition, module, Map.of());
        List<?> validators = jira.workflows.getAction(WF, transition).getValidators();
        ((ValidatorDescriptor) validators.get(validators.size() - 1)).getArgs().putAll(args);
    }

    @Test
    void fieldChangedValidatorWantsTheFieldChangedOnTheTransition() {
        addWithArgs("J15", "FieldChangedValidator", Map.of("fieldKey", "priority"));
        String issue = create(Map.of());
        assertEquals("The field Priority must be changed during this transition.", take("admin", issue, "J15").errors.getErrors().get("priority"));
        assertTrue(jira.transition("admin", issue, "J15", null, Map.of("priority", "High")).isTaken());
    }

    @Test
    void fieldHasSingleValueValidatorRefusesTwoValues() {
        addWithArgs("J16", "FieldHasSingleValueValidator", Map.of("fieldKey", "labels"));
        assertFalse(take("admin", create(Map.of("labels", List.of("x", "y"))), "J16").isTaken());
        assertTrue(take("admin", create(Map.of("labels", List.of("x"))), "J16").isTaken());
    }

    @Test
    void commentRequiredValidatorExemptsTheGroups() {
        addWithArgs("J17", "CommentRequiredValidator", Map.of("hidGroupsList", "approvers@@"));
        assertFalse(take("bob", create(Map.of()), "J17").isTaken());
        assertTrue(jira.transition("bob", create(Map.of()), "J17", "done", null).isTaken());
        assertTrue(take("alice", create(Map.of()), "J17").isTaken());
    }

    @Test
    void issueLinkingValidatorWantsALinkMadeOnTheTransitionScreen() throws Exception {
        jira.addModule(WF, "J18", "IssueLinkingValidator", Map.of("selectedLinkType", blocks, "errorMessage", "Link a blocked issue",
                "minLinkedIssues", "1", "maxLinkedIssues", "", "validatorMode", "requireNewLinks"));
        String issue = create(Map.of()), blocked = create(Map.of());
        jira.link("admin", issue, "Blocks", create(Map.of()));
        assertEquals("Link a blocked issue", take("admin", issue, "J18").errors.getErrors().get("issuelinks"));
        assertTrue(jira.transition("admin", issue, "J18", null, Map.of("issuelinks", "issuelinks",
                "issuelinks-linktype", "blocks", "issuelinks-issues", blocked)).isTaken());
        assertEquals(jira.issue(issue).getId(), jira.links.getInwardLinks(jira.issue(blocked).getId()).get(0).getSourceId());
        jira.addModule(WF, "J18", "IssueLinkingValidator", Map.of("selectedLinkType", blocks, "errorMessage", "No backend blocker",
                "minLinkedIssues", "", "maxLinkedIssues", "", "validatorMode", "forbidLinks", "groovyExpression", "linkedIssue.summary.contains('backend')"));
        assertTrue(jira.transition("admin", create(Map.of()), "J18", null, Map.of("issuelinks", "issuelinks",
                "issuelinks-linktype", "blocks", "issuelinks-issues", blocked)).isTaken());
    }

    @Test
    void linkedIssuesStatusValidatorWantsTheLinkedIssuesDone() throws Exception {
        jira.addModule(WF, "J19", "LinkedIssuesStatusValidator", Map.of("selectedLinkType", blocks,
                "issue_statuses", List.of(status("Done")), "conditionMode", "all-in-status", "errorMessage", "Blocked issues must be Done"));
        String issue = create(Map.of()), blocked = create(Map.of());
        jira.link("admin", issue, "Blocks", blocked);
        assertFalse(take("admin", issue, "J19").isTaken());
        jira.transition("admin", blocked, "Finish");
        assertTrue(take("admin", issue, "J19").isTaken());
    }

    @Test
    void parentStatusValidatorChecksTheParentOfASubTask() {
        jira.addModule(WF, "J20", "ParentStatusValidator", Map.of("issue_statuses", List.of(status("In Progress"))));
        String parent = create(Map.of());
        String subTask = create(Map.of("issuetype", "Sub-task", "parent", parent));
        assertEquals(List.of("The parent issue must be in one of these statuses: [In Progress]."),
                List.copyOf(take("admin", subTask, "J20").errors.getErrorMessages()));
        jira.transition("admin", parent, "Start");
        assertTrue(take("admin", subTask, "J20").isTaken());
    }

    @Test
    void userValidatorChecksTheProjectRole() {
        jira.addToRole("alice", WF, "Developers");
        jira.addModule(WF, "J22", "GenericUserValidator", Map.of("fromUserType", "currentUser", "conditionMode", "all-user-condition",
                "rolesToCheck", String.valueOf(jira.projects.getProjectRole("Developers").getId()), "errorMessage", "Only developers"));
        assertEquals(List.of("Only developers"), List.copyOf(take("bob", create(Map.of()), "J22").errors.getErrorMessages()));
        assertTrue(take("alice", create(Map.of()), "J22").isTaken());
    }
}
