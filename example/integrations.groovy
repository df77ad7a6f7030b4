// Other host integrations (J61-J67) through the example host: `jira` is the stand-in Jira with JMWE loaded.
jira.admin("admin")
jira.user("alice")
jira.project("INT", "Integrations", "admin")

// J61: the Transitions issue tab lists the transitions an issue went through, matched with OSWorkflow's history steps
def key = jira.createIssue("alice", [project: "INT", issuetype: "Task", summary: "tab"]).key
jira.transition("alice", key, "Start Progress")
Thread.sleep(20)
jira.transition("admin", key, "Resolve Issue")
jira.issueTab("alice", key, "transitions-tabpanel").each {
    println "tab: " + (it.hasProperty("transitionName") ? "${it.oldStatus?.name} -> ${it.newStatus?.name} by ${it.transitionName} (${it.transitionId}) ${it.author?.name} ${it.error ?: ''}" : it.html)
}
jira.rest("admin", "POST", "/prefs/showTransitionsTab", "NEVER")
println "tab with NEVER: " + jira.issueTab("alice", key, "transitions-tabpanel")
jira.rest("admin", "POST", "/prefs/showTransitionsTab", "SCRIPTED")
jira.rest("admin", "POST", "/prefs/showTransitionsTabScript", "currentUser.name == 'admin'")
println "tab SCRIPTED for alice: " + (jira.issueTab("alice", key, "transitions-tabpanel") != null) + ", for admin: " + (jira.issueTab("admin", key, "transitions-tabpanel") != null)
jira.rest("admin", "POST", "/prefs/showTransitionsTab", "ALWAYS")

// J62: the execution logs link shows on workflow transition pages only
println "web item on AddWorkflowTransitionFunctionParams: " + jira.webItemShown("admin", "execution-logs-link", "/secure/admin/workflows/AddWorkflowTransitionFunctionParams.jspa")
println "web item on ViewIssue: " + jira.webItemShown("admin", "execution-logs-link", "/browse/ViewIssue.jspa")

// J65: workflows over REST, for admins only
jira.workflow("Review", ["Draft", "Reviewing", "Approved"], [["Submit", "Draft", "Reviewing"], ["Approve", "Reviewing", "Approved"]])
jira.useWorkflow("INT", "Review")
jira.draftWorkflow("Review")
println "GET /workflows: " + jira.rest("admin", "GET", "/workflows", null)
println "GET /workflows/workflow: " + jira.rest("admin", "GET", "/workflows/workflow?workflowName=Review", null)
println "GET /workflows/workflow/draft: " + jira.rest("admin", "GET", "/workflows/workflow/draft?workflowName=Review", null)
println "GET /workflows/workflow/draft of jira: " + jira.rest("admin", "GET", "/workflows/workflow/draft?workflowName=jira", null).status
println "GET /workflows as alice: " + jira.rest("alice", "GET", "/workflows", null).status
