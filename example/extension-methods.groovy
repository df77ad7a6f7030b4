// The extension methods every JMWE script has, in scripts an administrator runs (and saves) with the script tester.
jira.admin("admin")
jira.user("alice"); jira.user("bob")
jira.addToGroup("bob", "printer-admins")
jira.project("OPS", "Operations", "alice")
jira.addToRole("alice", "OPS", "Developers")
jira.customField("Size", "select", ["S", "M", "L"])
jira.customField("Area", "cascadingselect", ["Hardware/Disk", "Hardware/CPU", "Software"])
jira.customField("Effort", "float", null)
jira.customField("Helpers", "multiuserpicker", null)
jira.customField("Go-live", "datepicker", null)
jira.version("OPS", "1.0"); jira.component("OPS", "Backend")
def incident = jira.createIssue("alice", [project: "OPS", issuetype: "Bug", summary: "Disk full", Size: "S"])
def change = jira.createIssue("alice", [project: "OPS", issuetype: "Task", summary: "Add a disk"])

def run = { String script -> jira.rest("admin", "POST", "/groovy/test", [sourceCode: script, issueKeys: [issue: incident.key], allowChanges: true]).json }
println "write: " + run('''
    issue.setFieldValue("Size", "L")
    issue.setFieldValue("Area", "Hardware - Disk")
    issue.setFieldValue("Effort", "2.5")
    issue.setFieldValue("Helpers", "alice, bob")
    issue.setFieldValue("Go-live", "2027-01-15")
    issue.setFieldValue("fixVersions", ["1.0"])
    issue.setFieldValue("components", "Backend")
    issue.setFieldValue("assignee", "bob")
    issue.setFieldValue("priority", "Highest")
    issue.linkIssue("is blocked by", "''' + change.key + '''")
    issue.setEntityProperty("triage", [score: 3, tags: ["disk"]])
    issue.showMessageToUser("info", true, "Triage", "Assigned to bob")
    "done"
''')
println "read: " + run('''
    [size: issue.get("Size").value, area: issue.getAsString("Area"), effort: issue.get("Effort"), helpers: issue.get("Helpers")*.name,
     golive: new java.text.SimpleDateFormat("yyyy-MM-dd").format(issue.get("Go-live")), fixVersions: issue.get("fixVersions")*.name, components: issue.getAsString("components"),
     blockedBy: issue.getLinkedIssues("is blocked by")*.key, links: issue.getIssueLinks()*.direction, triage: issue.getEntityProperty("triage").score,
     assigneeInGroup: issue.assignee.isInGroup("printer-admins"), developers: issue.projectObject.getRoleMembers("Developers")*.name,
     aliceIsDeveloper: issue.reporter.isInProjectRole("Developers", issue.projectObject),
     sizeHistory: issue.getFieldHistory("Size").collect { it.fromString + "->" + it.toString }, rawPriority: issue.getRawValue("priority").name]
''')
println "message to admin: " + jira.rest("admin", "GET", "/messages/issue/${incident.key}", null).json*.title
println "history: " + jira.history(incident.key)
