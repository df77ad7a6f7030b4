package com.fenvedex.jmwe;

import com.fenvedex.jmwe.webwork.ConfigurePage;
import com.fenvedex.HostTest;
import jira.standin.Host;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** J1: JMWE's preferences set over /prefs and shown by ConfigurePage. */
class PreferencesTest extends HostTest {
    @BeforeAll
    static void users() {
        jira.user("alice");
    }

    private ConfigurePage configurePage() throws Exception {
        return (ConfigurePage) jira.action("admin", "JMWEConfigure", Map.of()).action;
    }

    @Test
    void freshInstallOpensConfigurePageWithDefaults() throws Exception {
        Host fresh = Host.boot();
        try {
            fresh.admin("admin");
            ConfigurePage page = (ConfigurePage) fresh.action("admin", "JMWEConfigure", Map.of()).action;
            assertEquals("ADMIN", page.getThrowExceptions());
            assertEquals("ALWAYS", page.getShowTransitionsTab());
            assertEquals("ERRORS_ONLY", page.getLogType());
            assertEquals(PreferencesService.Frequency.DAILY, page.getLogFrequency());
            assertEquals(15, page.getMaxLogsPerWorkflowExtension());
            assertNull(page.getSEN());
        } finally {
            fresh.close();
        }
    }

    @Test
    void adminSetsEachPreferenceAndOthersAreRefused() throws Exception {
        assertEquals(200, jira.rest("admin", "POST", "/prefs/showTransitionsTab", "SCRIPTED").status);
        assertEquals(200, jira.rest("admin", "POST", "/prefs/showTransitionsTabScript", "issue.assignee != null").status);
        assertEquals(200, jira.rest("admin", "POST", "/prefs/throwExceptions", "ALL").status);
        assertEquals("SCRIPTED", configurePage().getShowTransitionsTab());
        assertEquals("issue.assignee != null", configurePage().getShowTransitionsTabScript());
        assertEquals("ALL", configurePage().getThrowExceptions());
        assertEquals(200, jira.rest("admin", "DELETE", "/prefs/throwExceptions", null).status);
        assertEquals("ADMIN", configurePage().getThrowExceptions());

        assertEquals(401, jira.rest("alice", "POST", "/prefs/throwExceptions", "NONE").status);
        assertEquals(401, jira.rest(null, "DELETE", "/prefs/throwExceptions", null).status);
        assertEquals("ADMIN", configurePage().getThrowExceptions());
    }

    @Test
    void logsStorageForm() throws Exception {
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
        assertEquals(400, invalid.status);
        assertEquals(List.of("Failures webhook url is invalid"), invalid.getJson());
        assertEquals(500, jira.restForm("admin", "/prefs/logsStorage", Map.of("maxLogs", -1, "failureWebhookUrl", "", "warningWebhookUrl", "",
                "logType", "ERRORS_ONLY", "logFrequency", "DAILY")).status);
    }
}
