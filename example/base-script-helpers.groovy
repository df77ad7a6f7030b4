// The helpers of BaseScript (every script's base class), in a script an administrator runs with the script tester.
jira.admin("admin")
jira.user("alice"); jira.user("bob")
jira.project("HR", "People", "alice")
def onboarding = jira.createIssue("alice", [project: "HR", issuetype: "Task", summary: "Onboard Bob", assignee: "bob"])
jira.createIssue("alice", [project: "HR", issuetype: "Task", summary: "Laptop for Bob", assignee: "bob"])
jira.createIssue("alice", [project: "HR", issuetype: "Bug", summary: "Badge broken", assignee: "alice"])

def result = jira.rest("admin", "POST", "/groovy/test", [issueKeys: [issue: onboarding.key], sourceCode: '''
    def friday = java.sql.Timestamp.valueOf("2026-12-04 09:00:00")
    def nextTuesday = java.sql.Timestamp.valueOf("2026-12-08 09:00:00")
    [bobsTasks: jqlSearch("assignee = bob AND issuetype = Task ORDER BY key ASC", 10)*.key,
     firstTwo: jqlSearch("project = ${issue.projectObject.key} ORDER BY key DESC", 2L)*.key,
     seconds: secondsBetween(friday, nextTuesday),
     days: secondsBetween(friday, nextTuesday, "days") / 86400,
     workdays: workdaysBetween(friday, nextTuesday),
     workdaysBack: workdaysBetween(nextTuesday, friday),
     asBob: asUser("bob") { getComponent(com.atlassian.jira.security.JiraAuthenticationContext).getLoggedInUser().name },
     after: getComponent(com.atlassian.jira.security.JiraAuthenticationContext).getLoggedInUser().name,
     component: getComponent(com.fenvedex.workflow.utils.FieldValueService).getClass().simpleName]
''']).json
println "helpers: " + result.result + (result.errorMessage ?: "")
