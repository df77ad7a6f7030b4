package com.fenvedex.groovy;

import com.fenvedex.HostTest;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Jira Service Management in scripts (request type, portal, organizations, working-hours calendar). */
class JsmScriptsTest extends HostTest {

    @Test
    @SuppressWarnings("unchecked")
    void requestTypePortalOrganizationsAndCalendar() throws Exception {
        jira.project("T68", "Help", "admin");
        jira.serviceDesk("T68");
        jira.requestType("T68", "laptop", "Request a laptop");
        jira.organization("Acme", List.of("admin", "bob"));
        // Monday to Friday are workdays, and the date in the map is marked as not working.
        jira.calendar("T68", "Office", List.of("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY"), Map.of("2026-12-07", false));
        String key = jira.createIssue("admin", Map.of("project", "T68", "issuetype", "Task", "summary", "VPN")).getKey();
        // allowChanges is needed only here, to save the request type. The reading run below leaves
        // it out.
        jira.rest("admin", "POST", "/groovy/test", Map.of("issueKeys", Map.of("issue", key), "allowChanges", true,
                "sourceCode", "issue.setFieldValue('Customer Request Type', 'Request a laptop')"));
        Map<String, Object> result = (Map<String, Object>) jira.rest("admin", "POST", "/groovy/test", Map.of("issueKeys", Map.of("issue", key),
                "sourceCode", "def fri = java.sql.Timestamp.valueOf('2026-12-04 09:00:00'); def tue = java.sql.Timestamp.valueOf('2026-12-08 09:00:00');"
                        + "[issue.get('Customer Request Type').name, issue.serviceDeskUrl.endsWith('/portal/1/' + issue.key),"
                        + " getOrganization('Acme').usersInOrganization*.name.sort(), issue.reporter.organizations*.name,"
                        + " workdaysBetween(fri, tue, issue.projectObject, 'Office')].join('|')")).getJson();
        // The Monday between Friday and Tuesday is off in the Office calendar, which leaves 1
        // workday. The error message is the failure text.
        assertEquals("Request a laptop|true|[admin, bob]|[Acme]|1", result.get("result"), String.valueOf(result.get("errorMessage")));
        // The stored value is the lower-cased project key and the request type key.
        assertEquals("t68/laptop", jira.issue(key).getCustomFieldValue(jira.fields.getCustomFieldObjectByName("Customer Request Type")));
    }
}
