// Jira Service Management in scripts: request type, portal, organizations and a working-hours calendar.
jira.admin("admin")
jira.user("alice"); jira.user("bob"); jira.user("carol")
jira.project("HELP", "IT Help", "admin")
jira.serviceDesk("HELP")
jira.requestType("HELP", "get-help", "Get IT help")
jira.requestType("HELP", "new-laptop", "Request a laptop")
jira.organization("Acme", ["alice", "bob"])
jira.organization("Globex", ["carol"])
jira.calendar("HELP", "Office hours", ["MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY"], ["2026-12-07": false, "2026-12-25": true])
def request = jira.createIssue("alice", [project: "HELP", issuetype: "Task", summary: "VPN is down"])

def run = { String script -> def r = jira.rest("admin", "POST", "/groovy/test", [sourceCode: script, issueKeys: [issue: request.key], allowChanges: true]).json; r.result ?: r.errorMessage }
println "set request type: " + run('issue.setFieldValue("Customer Request Type", "Request a laptop"); issue.getAsString("Customer Request Type")')
println "read: " + run('''
    def acme = getOrganization("Acme")
    def fri = java.sql.Timestamp.valueOf("2026-12-04 09:00:00"); def tue = java.sql.Timestamp.valueOf("2026-12-08 09:00:00")
    [requestType: issue.get("Customer Request Type").name, portalUrl: issue.getServiceDeskUrl(),
     acmeMembers: getUsersInOrganization(acme)*.name.sort(), viaExtension: acme.getUsersInOrganization()*.name.sort(),
     alicesOrganizations: issue.reporter.getOrganizations()*.name, unknownOrganization: getOrganization("Initech"),
     workdays: workdaysBetween(fri, tue), officeWorkdays: workdaysBetween(fri, tue, issue.projectObject, "Office hours"),
     byCalendarId: workdaysBetween(fri, java.sql.Timestamp.valueOf("2026-12-28 09:00:00"), 1)]
''')
