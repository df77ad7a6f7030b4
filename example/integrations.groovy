// Other host integrations through the example host: `jira` is the stand-in Jira with JMWE loaded.
jira.admin("admin")
jira.user("alice")
jira.project("INT", "Integrations", "admin")

// The Transitions issue tab lists the transitions an issue went through, matched with OSWorkflow's history steps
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

// The execution logs link shows on workflow transition pages only
println "web item on AddWorkflowTransitionFunctionParams: " + jira.webItemShown("admin", "execution-logs-link", "/secure/admin/workflows/AddWorkflowTransitionFunctionParams.jspa")
println "web item on ViewIssue: " + jira.webItemShown("admin", "execution-logs-link", "/browse/ViewIssue.jspa")

// Workflows over REST, for admins only
jira.workflow("Review", ["Draft", "Reviewing", "Approved"], [["Submit", "Draft", "Reviewing"], ["Approve", "Reviewing", "Approved"]])
jira.useWorkflow("INT", "Review")
jira.draftWorkflow("Review")
println "GET /workflows: " + jira.rest("admin", "GET", "/workflows", null)
println "GET /workflows/workflow: " + jira.rest("admin", "GET", "/workflows/workflow?workflowName=Review", null)
println "GET /workflows/workflow/draft: " + jira.rest("admin", "GET", "/workflows/workflow/draft?workflowName=Review", null)
println "GET /workflows/workflow/draft of jira: " + jira.rest("admin", "GET", "/workflows/workflow/draft?workflowName=jira", null).status
println "GET /workflows as alice: " + jira.rest("alice", "GET", "/workflows", null).status

// The fields a transition's JMWE validators require (for the asterisks of transition and create screens)
jira.workflow("Checks", ["Open", "Done"], [["Approve", "Open", "Done"]])
def chkProject = jira.project("CHK", "Checks", "admin")
jira.useWorkflow("CHK", "Checks")
def team = jira.customField("Team", "textfield", [])
jira.addModule("Checks", "Approve", "FieldRequiredValidator", [field: team.id])
jira.addModule("Checks", "Approve", "FieldRequiredValidator", [field: "duedate", conditionalValidation: "yes", conditionalValidationScript: "issue.summary == 'urgent'", showAsterisk: "yes"])
jira.addModule("Checks", "Approve", "CommentRequiredValidator", [:])
jira.addModule("Checks", "Create", "FieldRequiredValidator", [field: "assignee"])
def approve = jira.workflows.getAction("Checks", "Approve").id
["normal", "urgent"].each { summary ->
    def issue = jira.createIssue("admin", [project: "CHK", issuetype: "Task", summary: summary, assignee: "admin"])
    println "required fields, $summary issue: " + jira.rest("alice", "GET", "/validators/required-fields?issueId=${issue.id}&transitionId=${approve}", null)
}
println "required fields, create screen: " + jira.rest("alice", "GET", "/validators/required-fields?projectId=${chkProject.id}&issueTypeId=${jira.issueType('Task', false).id}", null)
println "required fields, no issue: " + jira.rest("alice", "GET", "/validators/required-fields?issueId=999999&transitionId=11", null).status

// Post-function editor helpers
jira.customField("Platform", "select", ["Linux", "Mac"])
println "can create option, select: " + jira.rest("admin", "GET", "/post-functions/can-create-option?fieldId=${jira.customField('Platform', 'select', []).id}", null)
println "can create option, text: " + jira.rest("admin", "GET", "/post-functions/can-create-option?fieldId=${team.id}", null)
println "transition name of 21 in jira: " + jira.rest("admin", "GET", "/post-functions/transition-name?transition=21&workflow=jira", null)
println "transition name of 99 in jira: " + jira.rest("admin", "GET", "/post-functions/transition-name?transition=99&workflow=jira", null).status

// A Configuration Manager snapshot of the shared scripts and a workflow, deployed on an empty Jira
jira.customField("Unrelated", "textfield", [])
def severity = jira.customField("Severity", "textfield", [])
jira.addToRole("admin", "INT", "Testers")
jira.rest("admin", "POST", "/shared-scripts", [key: "severity", code: "return issue.get('${severity.id}')".toString(), description: "reads the severity"])
jira.workflow("Triage", ["New", "Triaged"], [["Triage", "New", "Triaged"]])
jira.addModule("Triage", "Triage", "GroovyValidator", [field: severity.id, groovyExpression: "issue.get('${severity.id}') != null".toString(), errorMessage: "Severity?"])
jira.addModule("Triage", "Triage", "CommentIssueFunction", [value: "triaged", valueType: "raw", restrictToGroup: "jira-administrators", restrictToProjectRole: jira.projects.getProjectRole("Testers").id])
def snapshot = jira.createSnapshot(["Triage"])
println "snapshot: " + snapshot.globalConfigurations.values() + "\n  references: " + snapshot.references
def target = jira.class.boot()
try {
    target.admin("admin")
    def targetSeverity = target.customField("Severity", "textfield", [])
    target.rest("admin", "POST", "/shared-scripts", [key: "old", code: "return 1", description: "replaced by the deployment"])
    target.deploySnapshot(snapshot)
    println "target: Severity is ${targetSeverity.id}; shared scripts " + target.rest("admin", "GET", "/shared-scripts", null).json*.code
    def triage = target.workflows.getAction("Triage", "Triage")
    println "target validator args: " + triage.validators[0].args.subMap(["field", "groovyExpression"])
    println "target post-function args: " + triage.unconditionalResult.postFunctions.find { it.args."class.name".endsWith("CommentIssueFunction") }.args.subMap(["restrictToGroup", "restrictToProjectRole"])
} finally {
    target.close()
}

// A cloud migration: JMWE's listener uploads its app data (no licence here, so no SEN)
jira.links.createIssueLinkType("Epic-Story Link", "is Epic of", "has Epic", "jira_gh_epic_story")
def PLUGIN = "com.fenvedex.jmwe.jira-misc-workflow-extensions"
println "event action: " + jira.rest("admin", "PUT", "/event-actions", [name: "on any event", projects: [], issueTypes: [], enable: true, event: [eventId: 1],
        postFunctions: [[pluginModuleKey: PLUGIN + ":GroovyFunction", order: 1, configuration: """<function type="class">""" +
                """<arg name="class.name">com.fenvedex.jmwe.plugins.functions.GroovyFunction</arg><arg name="full.module.key">${PLUGIN}:GroovyFunction</arg>""" +
                """<arg name="groovyExpression">1</arg></function>"""]]]).status
jira.migrateToCloud("https://example.atlassian.net").each { transfer ->
    println "migration: ${transfer.serverAppKey} -> ${transfer.cloudAppKey}, scopes ${transfer.scopes}, ${transfer.workflowRuleMappings.size()} workflow rule mappings"
    println "  app data: " + transfer.appData
}
