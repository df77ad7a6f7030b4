package com.fenvedex.jmwe.plugins;

import com.atlassian.jira.issue.MutableIssue;
import com.fenvedex.HostTest;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.plugins.conditions.CurrentStatusCondition;
import com.fenvedex.jmwe.plugins.conditions.GroovyCondition;
import com.fenvedex.jmwe.plugins.conditions.LicensedCondition;
import com.fenvedex.jmwe.webwork.workflowextensionspage.JmweExtensionInfo;
import com.fenvedex.jmwe.webwork.workflowextensionspage.WorkflowExtensionsPage;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import jira.standin.Host;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** JMWE modules added to transitions through their factories and run by taking the transitions. */
class WorkflowModulesTest extends HostTest {
    /**
     * The workflow is shared by all tests, so modules added by one test stay on its transitions
     * for the rest.
     */
    @BeforeAll
    static void workflow() {
        jira.user("alice");
        jira.project("WF", "Workflow project", "admin");
        jira.workflow("Simple", List.of("To Do", "Doing", "Done"), List.of(List.of("Start", "To Do", "Doing"),
                List.of("Finish", "Doing", "Done"), List.of("Reopen", "*", "To Do")));
        jira.useWorkflow("WF", "Simple");
    }

    private static MutableIssue newIssue(String summary) {
        return jira.createIssue("alice", Map.of("project", "WF", "issuetype", "Task", "summary", summary));
    }

    /** The args the factory made for the condition last added to a transition. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> conditionArgs(String transition) {
        // The first condition of the restriction is the group that holds the added conditions.
        ConditionsDescriptor conditions = (ConditionsDescriptor) jira.workflows.getAction("Simple", transition).getRestriction().getConditions().get(0);
        List<ConditionDescriptor> all = conditions.getConditions();
        // The last one, because several tests add conditions to Reopen and each must read the one
        // it just added.
        return all.get(all.size() - 1).getArgs();
    }

    private static boolean check(Class<? extends LicensedCondition> type, Map<String, Object> args, MutableIssue issue) throws Exception {
        // doPassesCondition is called directly with only the issue in the transient vars and no
        // property set.
        LicensedCondition condition = jira.container.create(type);
        return (Boolean) type.getMethod("doPassesCondition", Map.class, Map.class, com.opensymphony.module.propertyset.PropertySet.class)
                .invoke(condition, Map.of("issue", issue), args, null);
    }

    @Test
    void currentStatusConditionBehindTheLicenceGate() throws Exception {
        jira.addModule("Simple", "Reopen", "CurrentStatusCondition", Map.of("issue_statuses", jira.status("Done").getId()));
        MutableIssue issue = newIssue("status check");
        // The condition allows only Done, and a new issue is in To Do.
        assertFalse(check(CurrentStatusCondition.class, conditionArgs("Reopen"), issue));
        jira.transition("alice", issue.getKey(), "Start");
        jira.transition("alice", issue.getKey(), "Finish");
        // The issue is read again by key after the two transitions.
        assertTrue(check(CurrentStatusCondition.class, conditionArgs("Reopen"), jira.issue(issue.getKey())));
    }

    @Test
    void groovyConditionChecksItsScript() throws Exception {
        jira.addModule("Simple", "Reopen", "GroovyCondition", Map.of("groovyExpression", "issue.get('summary').startsWith('urgent')"));
        assertTrue(check(GroovyCondition.class, conditionArgs("Reopen"), newIssue("urgent fix")));
        assertFalse(check(GroovyCondition.class, conditionArgs("Reopen"), newIssue("later")));
    }

    @Test
    void groovyValidatorRefusesThenPasses() {
        jira.addModule("Simple", "Finish", "GroovyValidator",
                Map.of("groovyExpression", "issue.get('description') != null", "errorMessage", "A description is required"));
        MutableIssue issue = newIssue("validated");
        jira.transition("alice", issue.getKey(), "Start");
        // A refused transition leaves the issue in Doing and reports the validator's message.
        Host.TransitionResult refused = jira.transition("alice", issue.getKey(), "Finish");
        assertFalse(refused.isTaken());
        assertEquals(List.of("A description is required"), List.copyOf(refused.errors.getErrorMessages()));
        assertEquals("Doing", refused.issue.getStatus().getName());
        jira.editIssue("alice", issue.getKey(), Map.of("description", "done properly"));
        assertEquals("Done", jira.transition("alice", issue.getKey(), "Finish").issue.getStatus().getName());
    }

    @Test
    void commentAndScriptedPostFunctions() {
        jira.addModule("Simple", "Start", "GroovyFunction", Map.of("groovyExpression", "issue.setFieldValue('labels', ['started'])"), true);
        jira.addModule("Simple", "Start", "CommentIssueFunction", Map.of("value", "Work started", "valueType", "raw"));
        jira.addModule("Simple", "Start", "CommentIssueFunction", Map.of("value", "On ${issue.get('summary')}", "valueType", "template"));
        jira.addModule("Simple", "Start", "CommentIssueFunction", Map.of("value", "'by script'", "valueType", "expression"));
        jira.addModule("Simple", "Start", "CommentIssueFunction", Map.of("value", "\"by ${issue.key}\"", "valueType", "expression"));
        // This expression yields a blank text. The four comments asserted below show that a blank
        // result adds no comment.
        jira.addModule("Simple", "Start", "CommentIssueFunction", Map.of("value", "' '", "valueType", "expression"));
        jira.addModule("Simple", "Start", "GroovyFunction", Map.of("groovyExpression", "issue.setFieldValue('summary', issue.get('summary') + ' (started)')"));
        MutableIssue issue = newIssue("Build it");
        assertTrue(jira.transition("alice", issue.getKey(), "Start").isTaken());
        // Comments follow module order: the raw value, the template, the string expression, then
        // the GString expression.
        assertEquals(List.of("Work started", "On Build it", "by script", "by " + issue.getKey()),
                jira.comments(issue.getKey()).stream().map(c -> c.getBody()).collect(Collectors.toList()));
        assertEquals("Build it (started)", jira.issue(issue.getKey()).getSummary());
        assertTrue(jira.history(issue.getKey()).stream().anyMatch(item -> "summary".equals(item.getField())
                && "Build it (started)".equals(item.getToString())));
        // every run was logged as a success
        assertTrue(jira.component(ExecutionLogsService.class).list(1, 100, true, false, false, null, "GroovyFunction", issue.getKey())
                .size() > 0);
        // the script after "store the issue" stores its change with its history
        assertEquals(1, jira.history(issue.getKey()).stream().filter(item -> "labels".equals(item.getField())).count());
    }

    @Test
    void workflowExtensionsPageListsModulesWithTheirFailures() throws Exception {
        jira.workflow("Failing", List.of("Open", "Closed"), List.of(List.of("Close", "Open", "Closed")));
        jira.project("FL", "Failing project", "admin");
        jira.useWorkflow("FL", "Failing");
        jira.addModule("Failing", "Close", "GroovyFunction", Map.of("groovyExpression", "throw new IllegalStateException('broken')"));
        MutableIssue issue = jira.createIssue("alice", Map.of("project", "FL", "issuetype", "Task", "summary", "fails"));
        // the failure is logged and, without "throw exceptions", the transition still goes through
        assertTrue(jira.transition("alice", issue.getKey(), "Close").isTaken());

        WorkflowExtensionsPage page = (WorkflowExtensionsPage) jira.action("admin", "JMWEWorkflowExtensions", Map.of()).action;
        // Only the Failing workflow has the module that throws.
        JmweExtensionInfo info = page.getAllExtensions().stream().filter(e -> e.getWorkflowName().equals("Failing")).findFirst().get();
        // The page shows the module's display name, not its class name.
        assertEquals("Scripted (Groovy) operation on issue", info.getExtensionName());
        assertEquals(JmweExtensionInfo.ExtensionType.POSTFUNCTION, info.getExtensionType());
        assertEquals("Close", info.getTransitionName());
        assertEquals("Closed", info.getToStatus());
        // One error, counted from the single failed run.
        assertEquals(1, info.getErrors());
    }
}
