package com.fenvedex.groovy;

import com.atlassian.jira.issue.MutableIssue;
import com.fenvedex.HostTest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The extension methods of every script, in scripts run and saved through the script tester. */
class ExtensionMethodsTest extends HostTest {

    @SuppressWarnings("unchecked")
    private Object run(String issueKey, String script) throws Exception {
        // allowChanges lets the run store what the script writes, so a later run or jira.issue
        // sees it.
        Map<String, Object> result = (Map<String, Object>) jira.rest("admin", "POST", "/groovy/test",
                Map.of("sourceCode", script, "issueKeys", Map.of("issue", issueKey), "allowChanges", true)).getJson();
        // Any script error fails here, so a broken write shows at once rather than as a wrong read
        // later.
        assertEquals(null, result.get("errorMessage"));
        return result.get("result");
    }

    @Test
    void writeThenReadFieldsLinksPropertiesRolesAndHistory() throws Exception {
        jira.project("T5", "Ext", "admin");
        jira.addToRole("admin", "T5", "Developers");
        jira.addToGroup("bob", "printer-admins");
        jira.customField("T5 Area", "cascadingselect", List.of("Hw/Disk", "Sw"));
        jira.customField("T5 Helpers", "multiuserpicker", null);
        String bug = jira.createIssue("admin", Map.of("project", "T5", "issuetype", "Bug", "summary", "Disk full")).getKey();
        String task = jira.createIssue("admin", Map.of("project", "T5", "issuetype", "Task", "summary", "Add disk")).getKey();

        run(bug, "issue.setFieldValue('T5 Area', 'Hw - Disk'); issue.setFieldValue('T5 Helpers', 'admin, bob');"
                + "issue.setFieldValue('assignee', 'bob'); issue.setFieldValue('timeoriginalestimate', '1d 2h');"
                + "issue.linkIssue('blocks', '" + task + "'); issue.setEntityProperty('triage', [score: 3]);"
                + "issue.showMessageToUser('warning', false, 'Heads up', 'Disk')");
        MutableIssue stored = jira.issue(bug);
        assertEquals("bob", stored.getAssignee().getName());
        // '1d 2h' is stored as 10 hours: 8 for the day plus 2, 10 × 3600 = 36000 seconds.
        assertEquals(36000L, stored.getOriginalEstimate());
        assertEquals("[admin(admin), bob(bob)]", String.valueOf(stored.getCustomFieldValue(jira.fields.getCustomFieldObjectByName("T5 Helpers"))));

        // The cascading value set as 'Hw - Disk' reads back as 'Hw,Disk'. The assignee history
        // holds one change, from none to bob.
        assertEquals("Hw,Disk|[" + task + "]|3|true|true|[null->bob]", run(bug,
                "[issue.getAsString('T5 Area'), issue.getLinkedIssues('blocks')*.key, issue.getEntityProperty('triage').score,"
                        + " issue.assignee.isInGroup('printer-admins'), issue.reporter.isInProjectRole('Developers', issue.projectObject),"
                        + " issue.getFieldHistory('assignee').collect { it.fromString + '->' + it.toString }].join('|')"));
        // The stored title is the message title followed by " - " and the issue key.
        assertEquals(List.of("Heads up - " + bug), ((List<Map<String, Object>>) jira.rest("admin", "GET", "/messages/issue/" + bug, null)
                .getJson()).stream().map(m -> m.get("title")).collect(java.util.stream.Collectors.toList()));
    }
}
