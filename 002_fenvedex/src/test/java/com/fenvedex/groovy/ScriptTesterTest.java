package com.fenvedex.groovy;

import com.fenvedex.HostTest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The script tester's REST resource /groovy (syntax checks, test runs that may change issues, linked issues, class info). */
class ScriptTesterTest extends HostTest {

    @SuppressWarnings("unchecked")
    private Map<String, Object> test(Map<String, Object> input) throws Exception {
        return (Map<String, Object>) jira.rest("admin", "POST", "/groovy/test", input).getJson();
    }

    @Test
    @SuppressWarnings("unchecked")
    void checkTestAndChangeThroughRest() throws Exception {
        jira.project("T4", "Tester", "admin");
        String bug = jira.createIssue("admin", Map.of("project", "T4", "issuetype", "Bug", "summary", "Jam")).getKey();
        String task = jira.createIssue("admin", Map.of("project", "T4", "issuetype", "Task", "summary", "Paper")).getKey();
        jira.link("admin", bug, "Blocks", task);

        // A script with no errors yields an empty list.
        assertEquals(List.of(), jira.rest("admin", "POST", "/groovy/syntax", Map.of("sourceCode", "issue.key")).getJson());
        List<Map<String, Object>> errors = (List<Map<String, Object>>) jira.rest("admin", "POST", "/groovy/syntax",
                Map.of("sourceCode", "issue.key(")).getJson();
        // Each syntax error is an entry carrying its line.
        assertEquals(1, errors.get(0).get("line"));

        // The iterator script gives the linked issues. The main script runs with each one bound to
        // it.
        assertEquals("Jam/Paper", test(Map.of("sourceCode", "issue.summary + '/' + it.summary", "issueKeys", Map.of("issue", bug),
                "iteratorScript", "issue.getLinkedIssues('blocks')")).get("result"));
        // A space-separated string becomes separate labels.
        test(Map.of("sourceCode", "issue.setFieldValue('labels', 'urgent printer')", "issueKeys", Map.of("issue", bug), "allowChanges", true));
        assertEquals("[urgent, printer]", jira.issue(bug).getLabels().toString());
        // In this language the source is a JQL template with ${issue.key} filled in. It matches
        // the task itself and the bug labelled urgent above.
        Map<String, Object> jql = test(Map.of("sourceCode", "key = ${issue.key} OR labels = urgent", "language", "jql-groovy-template",
                "issueKeys", Map.of("issue", task)));
        assertEquals(2, ((List<?>) jql.get("issues")).size());
        jira.rest("admin", "POST", "/shared-scripts", Map.of("key", "Greeter", "code", "def hi(String who) { 'Hi ' + who }"));
        // A shared script's class can be used by name in a test run.
        assertEquals("Hi Jam", test(Map.of("sourceCode", "new Greeter().hi(issue.summary)", "issueKeys", Map.of("issue", bug))).get("result"));
        // An unknown issue key gives this message instead of a result.
        assertEquals("Issue T4-9 does not exist.", test(Map.of("sourceCode", "1", "issueKeys", Map.of("issue", "T4-9"))).get("errorMessage"));

        List<Map<String, Object>> linked = (List<Map<String, Object>>) jira.rest("admin", "GET", "/groovy/linkedIssues/" + task, null).getJson();
        assertEquals(bug, linked.get(0).get("key"));
        jira.user("outsider");
        // A user who is not an admin gets 401 from the linked issues endpoint.
        assertEquals(401, jira.rest("outsider", "GET", "/groovy/linkedIssues/" + task, null).status);
        Map<String, Object> info = (Map<String, Object>) jira.rest("admin", "GET", "/groovy/classinfo/com.atlassian.jira.issue.Issue", null).getJson();
        // Methods the plug-in adds to Issue are flagged with "ours" in the class info.
        assertTrue(((List<Map<String, Object>>) info.get("methods")).stream().anyMatch(m -> "setFieldValue".equals(m.get("name")) && Boolean.TRUE.equals(m.get("ours"))));
    }
}
