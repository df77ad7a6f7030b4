package com.fenvedex.jmwe.logging;

import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.mail.Email;
import com.atlassian.scheduler.config.JobId;
import com.fenvedex.jmwe.logging.models.ExecutionLogDailyAggregateModel;
import com.fenvedex.jmwe.logging.models.ExecutionLogModel;
import com.fenvedex.jmwe.logging.services.ExecutionLogsService;
import com.fenvedex.jmwe.logging.storage.ExecutionLog;
import com.fenvedex.jmwe.logging.storage.ExecutionOutcome;
import com.fenvedex.jmwe.plugins.WorkflowContext;
import com.fenvedex.jmwe.webwork.ExecutionLogsPage;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.basic.BasicWorkflowContext;
import com.opensymphony.workflow.spi.SimpleWorkflowEntry;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import jira.standin.Host;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExecutionLogsTest {
    private static final String FUNCTIONS = "com.fenvedex.jmwe.plugins.functions.";
    private Host host;

    @BeforeEach
    void boot() throws Exception {
        host = Host.boot();
        host.admin("admin");
    }

    @AfterEach
    void close() {
        host.close();
    }

    /** A module run as the post-function base writes its log: through LogManager, then ExecutionLogsService. */
    private String run(String className, String issueKey, String userName, Consumer<LogManager> work) {
        Issue issue = (Issue) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Issue.class},
                (proxy, method, args) -> "getKey".equals(method.getName()) ? issueKey : null);
        Map<String, Object> transientVars = new HashMap<>(Map.of("issue", issue, "actionId", 11,
                "context", new BasicWorkflowContext(host.user(userName).getKey()), "entry", new SimpleWorkflowEntry(1, "Software workflow", 1)));
        WorkflowContext context = new WorkflowContext(transientVars, Map.of("class.name", className, "extensionId", className + "-1"));
        LogManager logManager = host.component(LogManagerFactory.class).getInstance();
        logManager.setWorkflowExtensionContext(context);
        String correlationId = ExecutionLogUtils.getCorrelationId(context);
        ExecutionLogsService logs = host.component(ExecutionLogsService.class);
        try {
            work.accept(logManager);
            logs.addLog(logManager.getWarnings().isEmpty() ? ExecutionLogModel.success(correlationId, logManager.getExecutionContext())
                    : ExecutionLogModel.warning(correlationId, logManager.getExecutionContext(), null, String.join("\n", logManager.getWarnings())));
        } catch (RuntimeException e) {
            logs.addLog(ExecutionLogModel.failure(correlationId, logManager.getExecutionContext(), ExceptionUtils.getStackTrace(e), e.getMessage()));
            try {
                logManager.error(e.getMessage(), null, e);
            } catch (WorkflowException thrown) {
                throw new IllegalStateException(thrown);
            }
        }
        return correlationId;
    }

    private String runThree() {
        String failed = run(FUNCTIONS + "SetFieldValueFunction", "PRJ-1", "alice", lm -> { throw new IllegalStateException("No field 'Team'"); });
        run(FUNCTIONS + "CommentIssueFunction", "PRJ-2", "bob", lm -> lm.warn("Comment is empty"));
        run("com.fenvedex.jmwe.plugins.validators.GroovyValidator", "PRJ-1", "alice", lm -> { });
        return failed;
    }

    @SuppressWarnings("unchecked")
    private List<Object> logs(String query, String field) throws Exception {
        return ((List<Map<String, Object>>) host.rest("admin", "GET", "/logs" + query, null).getJson()).stream()
                .map(log -> log.get(field)).collect(Collectors.toList());
    }

    @Test
    void logsAreListedFilteredAcknowledgedAndDeleted() throws Exception {
        String failed = runThree();
        assertEquals(List.of("WARNING", "FAILURE"), logs("", "outcome"));
        assertEquals(List.of("SUCCESS", "FAILURE"), logs("?successes=true&triggeredBy=alice", "outcome"));
        assertEquals(List.of("WARNING"), logs("?issueKey=PRJ-2", "outcome"));
        assertEquals(List.of("SUCCESS"), logs("?successes=true&extensionName=GroovyValidator", "outcome"));
        assertEquals(List.of("FAILURE"), logs("?successes=true&page=2&pageSize=2", "outcome"));
        assertEquals(401, host.rest("alice", "GET", "/logs", null).status);
        assertEquals(List.of("CommentIssueFunction", "SetFieldValueFunction"), host.rest("admin", "GET", "/logs/extensions?query=func", null).getJson());

        Object id = logs("?issueKey=PRJ-1", "id").get(0);
        host.rest("admin", "DELETE", "/logs/" + failed + "/" + id, null);
        assertEquals(List.of(true), logs("?issueKey=PRJ-1", "acknowledged"));
        Object warning = logs("?issueKey=PRJ-2", "correlationId").get(0);
        host.rest("admin", "DELETE", "/logs/" + warning + "?outdated=false&upTo=" + (System.currentTimeMillis() - 60000), null);
        assertEquals(List.of(false), logs("?issueKey=PRJ-2", "acknowledged"));
        host.rest("admin", "DELETE", "/logs/" + warning + "?outdated=false&upTo=" + (System.currentTimeMillis() + 1000), null);
        assertEquals(List.of(true), logs("?issueKey=PRJ-2", "acknowledged"));
        host.rest("admin", "POST", "/logs/acknowledge", null);
        assertEquals(List.of(true, true, true), logs("?successes=true", "acknowledged"));

        ExecutionLogDailyAggregateModel today = ((ExecutionLogsPage) host.action("admin", "JMWEExecutionLogs", null).action)
                .getDailyAggregates().get(0);
        assertEquals(List.of(1L, 1L, 1L), List.of(today.getFailureCount(), today.getWarningCount(), today.getSuccessCount()));
        host.rest("admin", "DELETE", "/logs?successes=true", null);
        assertEquals(List.of("WARNING", "FAILURE"), logs("?successes=true", "outcome"));
    }

    @Test
    void storagePreferencesBoundTheLogsOfOneExtension() throws Exception {
        host.restForm("admin", "/prefs/logsStorage", Map.of("maxLogs", 3, "maxErrorLogs", 1, "warningWebhookUrl", "",
                "failureWebhookUrl", "", "logType", "ERRORS_ONLY", "logFrequency", "DAILY"));
        String flaky = null;
        for (int i = 1; i <= 5; i++) {
            int run = i;
            flaky = run(FUNCTIONS + "SetFieldValueFunction", "PRJ-3", "bob", lm -> {
                if (run % 2 == 1) {
                    throw new IllegalStateException("run " + run);
                }
            });
        }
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
        run(FUNCTIONS + "DeleteIssueFunction", "PRJ-9", "bob", lm -> { throw new IllegalStateException("Not deleted"); });
        for (ExecutionLog log : host.ao.find(ExecutionLog.class)) { // yesterday's runs, and one the day before
            log.setExecutedAt(new Date(log.getExecutedAt().getTime() - ("PRJ-9".equals(log.getIssueKey()) ? 2 : 1) * 24 * 3600 * 1000L));
            log.save();
        }
        Date dueAt = host.scheduler.getJobDetails(JobId.of("scheduledlog")).getNextRunTime();
        assertEquals(List.of(JobId.of("scheduledlog")), host.runDueJobs(dueAt));
        assertEquals(List.of("admin@example.com", "carol@example.com"),
                host.mails().stream().map(mail -> mail.getTo()).sorted().collect(Collectors.toList()));
        String body = host.mails().get(0).getBody();
        assertTrue(body.contains("No field 'Team'") && body.contains("Comment is empty") && !body.contains("GroovyValidator")
                && !body.contains("PRJ-9"), body);
    }

    @Test
    void scheduledJobMailsARecipientWhoTakesTextInText() throws Exception {
        runThree();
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
        assertTrue(mail.getBody().contains("FAILURE SetFieldValueFunction post-function on PRJ-1: No field 'Team'"), mail.getBody());
    }

    @Test
    void singleNodeReadsTheJiraLogAroundAnExecutionLocally() throws Exception {
        assertNotNull(host.component(LogsClusterMessagingService.class));
        String failed = runThree();
        Object id = logs("?issueKey=PRJ-1", "id").get(0);
        Host.RestResponse extract = host.rest("admin", "GET", "/logs/" + failed + "/" + id + "/jira-log", null);
        assertEquals(200, extract.status);
        assertTrue(extract.body.contains("ERROR [" + FUNCTIONS + "SetFieldValueFunction] An error occurred"), extract.body);
    }

    @Test
    void upgradeTaskFillsIssueUserAndExtensionOfOlderRows() throws Exception {
        host.ao.create(ExecutionLog.class, Map.of("CORRELATION_ID", "old", "EXECUTED_AT", new Date(), "OUTCOME", ExecutionOutcome.FAILURE,
                "EXECUTION_LOCATION", "[{\"locationType\":\"MAIN\",\"issueKey\":\"OLD-7\",\"userKey\":\"bob\",\"workflowExtensionName\":\"CopyValue\"}]"));
        host.ao.setModelVersion(ModelVersion.initial());
        host.upgradeActiveObjects();
        ExecutionLog old = host.ao.find(ExecutionLog.class, "CORRELATION_ID = ?", "old")[0];
        assertEquals(List.of("OLD-7", "bob", "CopyValue"), List.of(old.getIssueKey(), old.getUserKey(), old.getExtensionName()));
    }
}
