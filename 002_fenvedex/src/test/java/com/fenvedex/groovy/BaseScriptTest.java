package com.fenvedex.groovy;

import com.fenvedex.HostTest;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** BaseScript's helpers (jqlSearch, secondsBetween, workdaysBetween, asUser, getComponent) in a script-tester run. */
class BaseScriptTest extends HostTest {

    @Test
    @SuppressWarnings("unchecked")
    void helpers() throws Exception {
        jira.project("T6", "Helpers", "admin");
        jira.user("bob");
        String first = jira.createIssue("admin", Map.of("project", "T6", "issuetype", "Task", "summary", "One", "assignee", "bob")).getKey();
        jira.createIssue("admin", Map.of("project", "T6", "issuetype", "Bug", "summary", "Two", "assignee", "bob"));
        jira.createIssue("admin", Map.of("project", "T6", "issuetype", "Task", "summary", "Three"));
        Map<String, Object> result = (Map<String, Object>) jira.rest("admin", "POST", "/groovy/test", Map.of("issueKeys", Map.of("issue", first),
                "sourceCode", "def fri = java.sql.Timestamp.valueOf('2026-12-04 09:00:00'); def tue = java.sql.Timestamp.valueOf('2026-12-08 09:00:00');"
                        + "[jqlSearch(\"project = T6 AND assignee = bob ORDER BY key DESC\", 5)*.summary, secondsBetween(fri, tue, 'h'),"
                        + " workdaysBetween(tue, fri), asUser('bob') { getComponent(com.atlassian.jira.security.JiraAuthenticationContext).getLoggedInUser().name },"
                        + " getComponent(com.fenvedex.groovy.ScriptManager) != null].join('|')")).getJson();
        // Three has no assignee, so the search finds only Two and One, highest key first. Friday
        // to Tuesday at the same hour is 4 days, 4 × 86400 = 345600 seconds. With the later date
        // given first, workdaysBetween comes out negative, -2.
        assertEquals("[Two, One]|345600|-2|bob|true", result.get("result"));
    }
}
