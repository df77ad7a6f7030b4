package com.fenvedex.jmwe.logging;

import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.mail.Email;
import com.atlassian.scheduler.config.JobId;
import com.fenvedex.jmwe.logging.models.ExecutionLogDailyAggregateModel;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.logging.storage.ExecutionLog;
import com.fenvedex.jmwe.logging.storage.ExecutionOutcome;
import com.fenvedex.jmwe.webwork.ExecutionLogsPage;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jira.standin.Host;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test boots its own Host and closes it afterwards, since tests change the storage
 * preferences and back-date logs.
 */
class ExecutionLogsTest {
    private static final String FUNCTIONS = "com.fenvedex.jmwe.plugins.functions.";
    private Host host;

    @BeforeEach
    void boot() throws Exception {
        host = Host.boot();
        host.admin("admin");
        host.user("alice");
        host.user("bob");
        host.project("PRJ", "Logged", "admin");
        // Every transition goes from "*" back to Open, so each one can be taken again from any
        // status.
        host.workflow("Logged", List.of("Open"), List.of(List.of("Set", "*", "Open"), List.of("Assign", "*", "Open"),
                List.of("Check", "*", "Open"), List.of("Flaky", "*", "Open")));
        host.useWorkflow("PRJ", "Logged");
        // each transition runs one JMWE module, which writes its execution log: a failure, a warning, a success
        host.addModule("Logged", "Set", "SetFieldValueFunction", Map.of("field", "Team", "valueType", "rawValue", "value", "Core"));
        host.addModule("Logged", "Assign", "AssignIssueFunction", Map.of("assignmentType", "lastCommenter", "assignmentBehavior", "always",
                "throwIfNoMatch", "no"));
        host.addModule("Logged", "Check", "GroovyValidator", Map.of("groovyExpression", "true", "errorMessage", "refused"));
        host.addModule("Logged", "Flaky", "GroovyFunction", Map.of("groovyExpression",
                "if (issue.description) throw new IllegalStateException(issue.description)"));
    }

    @AfterEach
    void close() {
        host.close();
    }

    private String issue(String userName) {
        return host.createIssue(userName, Map.of("project", "PRJ", "issuetype", "Task", "summary", "logged")).getKey();
    }

    /** PRJ-1: alice's failure, then her success; PRJ-2: bob's warning. */
    private void runThree() {
        // The order matters: logs are listed newest first.
        String one = issue("alice"), two = issue("bob");
        host.transition("alice", one, "Set");
        host.transition("bob", two, "Assign");
        host.transition("alice", one, "Check");
    }

    @SuppressWarnings("unchecked")
    private List<Object> logs(String query, String field) throws Exception {
        return ((List<Map<String, Object>>) host.rest("admin", "GET", "/logs" + query, null).getJson()).stream()
                .map(log -> log.get(field)).collect(Collectors.toList());
    }

    @Test
    void logsAreListedFilteredAcknowledgedAndDeleted() throws Exception {
        runThree();
        // Successes are hidden unless successes=true. Newest first gives bob's warning before
        // alice's failure.
        assertEquals(List.of("WARNING", "FAILURE"), logs("", "outcome"));
        assertEquals(List.of("SUCCESS", "FAILURE"), logs("?successes=true&triggeredBy=alice", "outcome"));
        assertEquals(List.of("WARNING"), logs("?issueKey=PRJ-2", "outcome"));
        assertEquals(List.of("SUCCESS"), logs("?successes=true&extensionName=GroovyValidator", "outcome"));
        // Pages start at 1. Three logs newest first put SUCCESS and WARNING on page 1 and FAILURE
        // alone on page 2.
        assertEquals(List.of("FAILURE"), logs("?successes=true&page=2&pageSize=2", "outcome"));
        assertEquals(401, host.rest("alice", "GET", "/logs", null).status);
        // "func" matches "Function" regardless of case. Only extensions that have logs are listed,
        // sorted by name.
        assertEquals(List.of("AssignIssueFunction", "SetFieldValueFunction"), host.rest("admin", "GET", "/logs/extensions?query=func", null).getJson());

        Object failed = logs("?issueKey=PRJ-1", "correlationId").get(0), id = logs("?issueKey=PRJ-1", "id").get(0);
        // Deleting one log by correlation id and id acknowledges it: it is still listed
        // afterwards.
        host.rest("admin", "DELETE", "/logs/" + failed + "/" + id, null);
        assertEquals(List.of(true), logs("?issueKey=PRJ-1", "acknowledged"));
        Object warning = logs("?issueKey=PRJ-2", "correlationId").get(0);
        // upTo one minute in the past is before the warning was written, so nothing is
        // acknowledged. One second ahead covers it.
        host.rest("admin", "DELETE", "/logs/" + warning + "?outdated=false&upTo=" + (System.currentTimeMillis() - 60000), null);
        assertEquals(List.of(false), logs("?issueKey=PRJ-2", "acknowledged"));
        host.rest("admin", "DELETE", "/logs/" + warning + "?outdated=false&upTo=" + (System.currentTimeMillis() + 1000), null);
        assertEquals(List.of(true), logs("?issueKey=PRJ-2", "acknowledged"));
        host.rest("admin", "POST", "/logs/acknowledge", null);
        assertEquals(List.of(true, true, true), logs("?successes=true", "acknowledged"));

        ExecutionLogDailyAggregateModel today = ((ExecutionLogsPage) host.action("admin", "JMWEExecutionLogs", null).action)
                .getDailyAggregates().get(0);
        assertEquals(List.of(1L, 1L, 1L), List.of(today.getFailureCount(), today.getWarningCount(), today.getSuccessCount()));
        // Only successes are removed. The acknowledged warning and failure are kept.
        host.rest("admin", "DELETE", "/logs?successes=true", null);
        assertEquals(List.of("WARNING", "FAILURE"), logs("?successes=true", "outcome"));
    }

    @Test
    void storagePreferencesBoundTheLogsOfOneExtension() throws Exception {
        // At most 3 logs per extension, of which at most 1 is an error.
        host.restForm("admin", "/prefs/logsStorage", Map.of("maxLogs", 3, "maxErrorLogs", 1, "warningWebhookUrl", "",
                "failureWebhookUrl", "", "logType", "ERRORS_ONLY", "logFrequency", "DAILY"));
        String key = issue("bob");
        for (int run = 1; run <= 5; run++) {
            // Odd runs set "run 1", "run 3" or "run 5" and throw. Even runs set an empty
            // description, which is false in Groovy, so they succeed.
            host.editIssue("bob", key, Map.of("description", run % 2 == 1 ? "run " + run : ""));
            host.transition("bob", key, "Flaky");
        }
        // All runs of the one module share a single correlation id.
        String flaky = (String) logs("?successes=true", "correlationId").get(0);
        // From F1, S2, F3, S4, F5 only the newest failure F5 is kept, plus S4 and S2 to fill the
        // cap of 3. Successes carry no message.
        assertEquals(List.of("FAILURE run 5", "SUCCESS null", "SUCCESS null"), host.component(ExecutionLogsService.class)
                .findLogsByCorrelationId(flaky).stream().map(log -> log.getOutcome() + " " + log.getMessage()).collect(Collectors.toList()));
    }

    @Test
    void scheduledJobMailsYesterdaysFailuresAndWarnings() throws Exception {
        runThree();
        host.user("carol");
        host.addToGroup("carol", "log-readers");
        host.restForm("admin", "/prefs/logsStorage", Map.of("warningWebhookUrl", "", "failureWebhookUrl", "",
                "sendLogsNotification", true, "logType", "ERRORS_AND_WARNINGS", "logRecipients", "admin",
                "logRecipientGroups", "log-readers", "logFrequency", "DAILY"));
        String older = issue("bob");
        host.transition("bob", older, "Set");
        for (ExecutionLog log : host.ao.find(ExecutionLog.class)) { // yesterday's runs, and one the day before
            // Back-dating by two days for the older issue leaves its log outside yesterday's mail.
            log.setExecutedAt(new Date(log.getExecutedAt().getTime() - (older.equals(log.getIssueKey()) ? 2 : 1) * 24 * 3600 * 1000L));
            log.save();
        }
        // The job runs at its own next run time, so it is due there.
        Date dueAt = host.scheduler.getJobDetails(JobId.of("scheduledlog")).getNextRunTime();
        assertEquals(List.of(JobId.of("scheduledlog")), host.runDueJobs(dueAt));
        // admin is a recipient by name and carol through the log-readers group. Sorted because the
        // order of the mails is not fixed.
        assertEquals(List.of("admin@example.com", "carol@example.com"),
                host.mails().stream().map(mail -> mail.getTo()).sorted().collect(Collectors.toList()));
        String body = host.mails().get(0).getBody();
        // The mail lists the failure and the warning but not the success (GroovyValidator), and
        // nothing from two days ago.
        assertTrue(body.contains("field [Team] not found") && body.contains("no matching user found") && !body.contains("GroovyValidator")
                && !body.contains(older), body);
    }

    @Test
    void scheduledJobMailsARecipientWhoTakesTextInText() throws Exception {
        runThree();
        // This user property makes carol's mail plain text.
        host.users.getPropertySet(host.user("carol")).setString("user.notifications.mimetype", "text");
        host.restForm("admin", "/prefs/logsStorage", Map.of("warningWebhookUrl", "", "failureWebhookUrl", "", "sendLogsNotification", true,
                "logType", "ERRORS_AND_WARNINGS", "logRecipients", "carol", "logRecipientGroups", "", "logFrequency", "DAILY"));
        for (ExecutionLog log : host.ao.find(ExecutionLog.class)) {
            log.setExecutedAt(new Date(log.getExecutedAt().getTime() - 24 * 3600 * 1000L));
            log.save();
        }
        host.runDueJobs(host.scheduler.getJobDetails(JobId.of("scheduledlog")).getNextRunTime());
        Email mail = host.mails().get(0);
        assertEquals("text/plain", mail.getMimeType());
        assertTrue(mail.getBody().contains("FAILURE SetFieldValueFunction post-function on PRJ-1: Error while executing function : field [Team] not found"), mail.getBody());
    }

    @Test
    void singleNodeReadsTheJiraLogAroundAnExecutionLocally() throws Exception {
        runThree();
        Object failed = logs("?issueKey=PRJ-1", "correlationId").get(0), id = logs("?issueKey=PRJ-1", "id").get(0);
        Host.RestResponse extract = host.rest("admin", "GET", "/logs/" + failed + "/" + id + "/jira-log", null);
        assertEquals(200, extract.status);
        // On a single node, the extract is read from the local Jira log and includes the error
        // line written by the function class.
        assertTrue(extract.body.contains("ERROR [" + FUNCTIONS + "SetFieldValueFunction] An error occurred"), extract.body);
    }

    @Test
    void upgradeTaskFillsIssueUserAndExtensionOfOlderRows() throws Exception {
        // Only the execution location JSON holds the issue, user and extension of this row.
        host.ao.create(ExecutionLog.class, Map.of("CORRELATION_ID", "old", "EXECUTED_AT", new Date(), "OUTCOME", ExecutionOutcome.FAILURE,
                "EXECUTION_LOCATION", "[{\"locationType\":\"MAIN\",\"issueKey\":\"OLD-7\",\"userKey\":\"bob\",\"workflowExtensionName\":\"CopyValue\"}]"));
        // Going back to the initial model version makes the upgrade fill those columns from the
        // JSON.
        host.ao.setModelVersion(ModelVersion.initial());
        host.upgradeActiveObjects();
        ExecutionLog old = host.ao.find(ExecutionLog.class, "CORRELATION_ID = ?", "old")[0];
        assertEquals(List.of("OLD-7", "bob", "CopyValue"), List.of(old.getIssueKey(), old.getUserKey(), old.getExtensionName()));
    }
}
