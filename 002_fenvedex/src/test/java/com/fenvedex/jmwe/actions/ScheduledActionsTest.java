package com.fenvedex.jmwe.actions;

import com.fenvedex.HostTest;
import com.fenvedex.jmwe.webwork.scheduledactions.ScheduledActionsPage;
import com.atlassian.scheduler.config.JobId;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.fenvedex.jmwe.actions.EventBasedActionsTest.groovyFunction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Scheduled actions managed over /scheduled-actions and their pages, run by their cron job and on demand. */
class ScheduledActionsTest extends HostTest {
    /**
     * Alice is the only non-admin user. OUT holds an issue that the action's JQL must not match.
     */
    @BeforeAll
    static void setUp() {
        jira.user("alice");
        jira.project("SCH", "Scheduled", "admin");
        jira.project("OUT", "Out", "admin");
        jira.issueType("Task", false);
    }

    @Test
    @SuppressWarnings("unchecked")
    void cronJobAndRunNowRunTheActionOnItsJql() throws Exception {
        String in = jira.createIssue("alice", Map.of("project", "SCH", "issuetype", "Task", "summary", "in")).getKey();
        String out = jira.createIssue("alice", Map.of("project", "OUT", "issuetype", "Task", "summary", "out")).getKey();
        Map<String, Object> model = Map.of("name", "nightly", "enabled", true, "jql", "project = SCH", "runAsUser", "alice",
                "scheduleDesc", "Every day at 2:00", "schedule", "0 2 * * *",
                "postFunctions", List.of(groovyFunction("issue.setFieldValue('description', currentUser.name)")));
        // A non-admin PUT is refused with 403, so only the admin's action below exists.
        assertEquals(403, jira.rest("alice", "PUT", "/scheduled-actions", model).status);
        Map<String, Object> action = (Map<String, Object>) jira.rest("admin", "PUT", "/scheduled-actions", model).getJson();
        // The cron job of an action is keyed "SCHEDULED_RUN--" plus its id. A run on demand uses
        // "MANUAL_RUN--" plus the id.
        JobId cron = JobId.of("SCHEDULED_RUN--" + action.get("id"));
        assertNotNull(jira.scheduler.getJobDetails(cron));
        ScheduledActionsPage page = (ScheduledActionsPage) jira.action("admin", "JMWEScheduledActions", Map.of()).action;
        assertTrue(page.getActionList().stream().anyMatch(a -> a.getName().equals("nightly")));

        // The schedule fires daily at 2:00, so its next run is never due at the current instant.
        assertFalse(jira.runDueJobs(new Date()).contains(cron));
        // Jumping 25 hours ahead passes the next 2:00 whatever time the test starts.
        jira.runDueJobs(new Date(System.currentTimeMillis() + 25 * 3600 * 1000L));
        assertEquals("alice", jira.issue(in).getDescription());
        assertNull(jira.issue(out).getDescription());

        // The description is changed first so that the run on demand has to write "alice" again to
        // pass.
        jira.editIssue("alice", in, Map.of("description", "edited"));
        // The request answers 200, and the run itself happens when the MANUAL_RUN job is taken.
        assertEquals(200, jira.rest("admin", "GET", "/scheduled-actions/" + action.get("id") + "/run", null).status);
        jira.runJob("MANUAL_RUN--" + action.get("id"));
        assertEquals("alice", jira.issue(in).getDescription());
        Map<String, Object> status = ((List<Map<String, Object>>) jira.rest("admin", "GET", "/scheduled-actions/status", null).getJson())
                .stream().filter(s -> action.get("id").equals(s.get("actionId"))).findFirst().get();
        // After the run, the action is no longer running and has handled one issue, the only one
        // in SCH.
        assertEquals(List.of(false, 1), List.of(status.get("isRunning"), status.get("nbIssues")));

        // The first toggle disables the enabled action and drops its cron job. The second
        // re-enables it, so the check after DELETE shows that deletion alone unschedules it.
        assertEquals(204, jira.rest("admin", "POST", "/scheduled-actions/" + action.get("id") + "/toggle", null).status);
        assertNull(jira.scheduler.getJobDetails(cron));
        jira.rest("admin", "POST", "/scheduled-actions/" + action.get("id") + "/toggle", null);
        assertEquals(204, jira.rest("admin", "DELETE", "/scheduled-actions/" + action.get("id"), null).status);
        assertNull(jira.scheduler.getJobDetails(cron));
    }

    @Test
    void invalidActionsAreRefused() throws Exception {
        Map<String, Object> valid = Map.of("name", "checked", "enabled", false, "jql", "project = SCH", "runAsUser", "alice",
                "scheduleDesc", "Every day at 2:00", "schedule", "0 2 * * *", "postFunctions", List.of(groovyFunction("1")));
        // Each change breaks one rule on an otherwise valid model: a blank user, an empty JQL,
        // schedule or name, maxIssues above 1000, or no post-functions.
        for (Map<String, Object> change : List.<Map<String, Object>>of(Map.of("runAsUser", " "), Map.of("jql", ""),
                Map.of("schedule", ""), Map.of("maxIssues", 1001), Map.of("name", ""), Map.of("postFunctions", List.of()))) {
            // A fresh copy for each case, since Map.of is immutable and each case must break only
            // its own field.
            Map<String, Object> model = new java.util.HashMap<>(valid);
            model.putAll(change);
            assertEquals(400, jira.rest("admin", "PUT", "/scheduled-actions", model).status, change.toString());
        }
        assertEquals(200, jira.rest("admin", "PUT", "/scheduled-actions", valid).status);
        // Action names must be unique, so saving the same model twice is refused.
        assertEquals(400, jira.rest("admin", "PUT", "/scheduled-actions", valid).status, "a second action of the same name");
    }
}
