package com.fenvedex.jmwe;

import com.fenvedex.jmwe.webwork.ConfigurePage;
import com.fenvedex.HostTest;
import jira.standin.Host;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** JMWE's preferences set over /prefs, shown by ConfigurePage and acted on when a module fails. */
class PreferencesTest extends HostTest {
    @BeforeAll
    static void users() {
        // alice stays a plain user, with no admin rights.
        jira.user("alice");
    }

    private ConfigurePage configurePage() throws Exception {
        return (ConfigurePage) jira.action("admin", "JMWEConfigure", Map.of()).action;
    }

    /**
     * Relies on the default ADMIN setting for throwExceptions. The other test restores it by
     * deleting the preference.
     */
    @Test
    void byDefaultAFailingModuleRefusesTheTransitionOfAnAdminOnly() {
        jira.project("PR", "Preferences", "admin");
        jira.workflow("Prefs", List.of("Open", "Done"), List.of(List.of("Close", "Open", "Done")));
        jira.useWorkflow("PR", "Prefs");
        // This script always throws, so the module fails on every Close.
        jira.addModule("Prefs", "Close", "GroovyFunction", Map.of("groovyExpression", "throw new IllegalStateException('broken')"));
        Map<String, Object> fields = Map.of("project", "PR", "issuetype", "Task", "summary", "fails");
        // Under ADMIN, the failure refuses an admin's transition but lets alice's go through.
        assertFalse(jira.transition("admin", jira.createIssue("admin", fields).getKey(), "Close").isTaken());
        assertTrue(jira.transition("alice", jira.createIssue("alice", fields).getKey(), "Close").isTaken());
    }

    @Test
    void adminSetsEachPreferenceAndOthersAreRefused() throws Exception {
        // The request body is the raw preference value.
        assertEquals(200, jira.rest("admin", "POST", "/prefs/showTransitionsTab", "SCRIPTED").status);
        assertEquals(200, jira.rest("admin", "POST", "/prefs/showTransitionsTabScript", "issue.assignee != null").status);
        assertEquals(200, jira.rest("admin", "POST", "/prefs/throwExceptions", "ALL").status);
        assertEquals("SCRIPTED", configurePage().getShowTransitionsTab());
        assertEquals("issue.assignee != null", configurePage().getShowTransitionsTabScript());
        assertEquals("ALL", configurePage().getThrowExceptions());
        // Deleting the preference puts back the default, so tests see ADMIN whatever order they
        // run in.
        assertEquals(200, jira.rest("admin", "DELETE", "/prefs/throwExceptions", null).status);
        assertEquals("ADMIN", configurePage().getThrowExceptions());

        // A non-admin and an anonymous caller both get 401, and the value stays unchanged.
        assertEquals(401, jira.rest("alice", "POST", "/prefs/throwExceptions", "NONE").status);
        assertEquals(401, jira.rest(null, "DELETE", "/prefs/throwExceptions", null).status);
        assertEquals("ADMIN", configurePage().getThrowExceptions());
    }

    @Test
    void logsStorageForm() throws Exception {
        // An empty failure webhook URL is accepted.
        Map<String, Object> form = Map.of("maxLogs", 5, "maxErrorLogs", 8, "sendLogsNotification", true,
                "logType", "ERRORS_AND_WARNINGS", "logRecipients", "admin", "logFrequency", "WEEKLY",
                "warningWebhookUrl", "https://hooks.example.com/warn", "failureWebhookUrl", "");
        assertEquals(204, jira.restForm("admin", "/prefs/logsStorage", form).status);
        ConfigurePage page = configurePage();
        // more error logs than logs raises the number of logs kept
        assertEquals(8, page.getMaxLogsPerWorkflowExtension());
        assertEquals(8, page.getMaxErrorLogsPerWorkflowExtension());
        assertEquals("ERRORS_AND_WARNINGS", page.getLogType());
        assertEquals(PreferencesService.Frequency.WEEKLY, page.getLogFrequency());
        assertEquals("https://hooks.example.com/warn", page.getWarningWebhookUrl());

        Host.RestResponse invalid = jira.restForm("admin", "/prefs/logsStorage", Map.of("failureWebhookUrl", "not a url", "warningWebhookUrl", "",
                "logType", "ERRORS_ONLY", "logFrequency", "DAILY"));
        // A webhook URL that does not parse is refused with 400 and a list of messages.
        assertEquals(400, invalid.status);
        assertEquals(List.of("Failures webhook url is invalid"), invalid.getJson());
        assertEquals(500, jira.restForm("admin", "/prefs/logsStorage", Map.of("maxLogs", -1, "failureWebhookUrl", "", "warningWebhookUrl", "",
                "logType", "ERRORS_ONLY", "logFrequency", "DAILY")).status);
    }
}
