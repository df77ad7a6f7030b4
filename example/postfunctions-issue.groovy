// Post-functions that change the issue itself through the example host: `jira` is the stand-in Jira
// (jira.standin.Host) with JMWE loaded. Each is added to a transition as Jira's workflow editor does, then run by
// taking that transition.
jira.admin("admin")
jira.user("alice")
jira.user("bob")
jira.user("carol")
jira.user("dave")
jira.rest("admin", "POST", "/prefs/throwExceptions", "ALL") // a post-function's error refuses the transition, with its message
jira.project("PF", "Post-functions", "admin")
def team = jira.customField("Team", "select", ["Red", "Blue"])
def tags = jira.customField("Tags", "multiselect", ["a", "b", "c"])
def count = jira.customField("Count", "float", null)
def steps = ["Open", "Doing", "Done"]
def flow = { name, List<List<String>> transitions -> jira.workflow(name, steps, transitions); jira.useWorkflow("PF", name) }
def issue = { jira.createIssue("alice", [project: "PF", issuetype: "Task", summary: it ?: "An issue"]).key }
def show = { label, value -> println label + ": " + value }

// Set field value: a constant, a template, a script; append to and remove from a multi-value field; "only if not set"
flow("Set", [["Go", "Open", "Doing"], ["Back", "Doing", "Open"]])
jira.addModule("Set", "Go", "SetFieldValueFunction", [field: team.id, valueType: "rawValue", value: "Red"])
jira.addModule("Set", "Go", "SetFieldValueFunction", [field: "description", valueType: "template", value: 'Set on ${issue.key}'])
jira.addModule("Set", "Go", "SetFieldValueFunction", [field: "summary", valueType: "expression", value: 'issue.summary.toUpperCase()'])
jira.addModule("Set", "Go", "SetFieldValueFunction", [field: tags.id, valueType: "rawValue", value: "b", appendValues: "yes"])
jira.addModule("Set", "Back", "SetFieldValueFunction", [field: tags.id, valueType: "rawValue", value: "a", removeValues: "yes"])
jira.addModule("Set", "Back", "SetFieldValueFunction", [field: team.id, valueType: "rawValue", value: "Blue", copyOnlyIfNotSet: "yes"])
def key = jira.createIssue("alice", [project: "PF", issuetype: "Task", summary: "set me", Tags: ["a"]]).key
show "Set field value: Go", jira.transition("alice", key, "Go")
def i = jira.issue(key)
show "Set field value: after Go", [i.getCustomFieldValue(team), i.description, i.summary, i.getCustomFieldValue(tags)]
show "Set field value: Back", jira.transition("alice", key, "Back")
i = jira.issue(key)
show "Set field value: after Back (Team kept)", [i.getCustomFieldValue(team), i.getCustomFieldValue(tags)]
jira.addModule("Set", "Back", "SetFieldValueFunction", [field: "nosuchfield", valueType: "rawValue", value: "x"])
jira.transition("alice", key, "Go")
show "Set field value: unknown field", jira.transition("alice", key, "Back")

// Clear field value: several fields at once
flow("Clear", [["Go", "Open", "Doing"], ["Oops", "Doing", "Open"]])
jira.addModule("Clear", "Oops", "ClearFieldValueFunction", [fields: "description,nosuchfield"])
jira.addModule("Clear", "Go", "ClearFieldValueFunction", [fields: [team.id, "description"].join(",")])
key = jira.createIssue("alice", [project: "PF", issuetype: "Task", summary: "clear me", description: "text", Team: "Red"]).key
show "Clear field value: Go", jira.transition("alice", key, "Go")
show "Clear field value: after", [jira.issue(key).getCustomFieldValue(team), jira.issue(key).description]
show "Clear field value: unknown field", jira.transition("alice", key, "Oops")

// Copy value from other field (no factory: its args as the workflow's XML holds them): copy, append, old value
flow("Copy", [["Go", "Open", "Doing"], ["Oops", "Doing", "Open"]])
jira.addModule("Copy", "Oops", "CopyValueFromOtherFieldPostFunction", [:])
jira.moduleArgs("Copy", "Oops", "CopyValueFromOtherFieldPostFunction").putAll([sourceField: "nosuchfield", destinationField: "description"])
jira.addModule("Copy", "Go", "CopyValueFromOtherFieldPostFunction", [:])
jira.moduleArgs("Copy", "Go", "CopyValueFromOtherFieldPostFunction").putAll([sourceField: "summary", destinationField: "description"])
jira.addModule("Copy", "Go", "CopyValueFromOtherFieldPostFunction", [:])
jira.moduleArgs("Copy", "Go", "CopyValueFromOtherFieldPostFunction").putAll([sourceField: "labels", destinationField: "labels", appendValues: "yes", oldValue: "yes"])
key = jira.createIssue("alice", [project: "PF", issuetype: "Task", summary: "copy me", labels: ["old"]]).key
show "Copy value: Go", jira.transition("alice", key, "Go", null, [summary: "copied", labels: ["new"]])
show "Copy value: after", [jira.issue(key).description, jira.issue(key).labels*.label]
show "Copy value: unknown source field", jira.transition("alice", key, "Oops")

// Increase field value (no factory): a number field goes up by one
flow("Increase", [["Go", "Open", "Doing"], ["Back", "Doing", "Open"]])
jira.addModule("Increase", "Go", "IncreaseFieldValueFunction", [:])
jira.moduleArgs("Increase", "Go", "IncreaseFieldValueFunction").put("field", count.id)
key = issue()
jira.transition("alice", key, "Go")
jira.transition("alice", key, "Back")
show "Increase field value: Go twice", [jira.transition("alice", key, "Go"), jira.issue(key).getCustomFieldValue(count)]
jira.addModule("Increase", "Back", "IncreaseFieldValueFunction", [:])
jira.moduleArgs("Increase", "Back", "IncreaseFieldValueFunction").put("field", "summary")
show "Increase field value: a text field", jira.transition("alice", key, "Back")

// Set entity property: on the issue, the project and the user
flow("Property", [["Go", "Open", "Doing"], ["Oops", "Doing", "Open"]])
jira.addModule("Property", "Oops", "SetEntityPropertyValueFunction", [entity: "issue", propertyName: "reviewed", valueType: "template", value: 'not JSON'])
jira.addModule("Property", "Go", "SetEntityPropertyValueFunction", [entity: "issue", propertyName: "reviewed", valueType: "template", value: '{"on":"${issue.key}"}'])
jira.addModule("Property", "Go", "SetEntityPropertyValueFunction", [entity: "project", propertyName: "lastIssue", valueType: "expression", value: '"\\"" + issue.key + "\\""'])
jira.addModule("Property", "Go", "SetEntityPropertyValueFunction", [entity: "user", propertyName: "lastIssue", valueType: "template", value: '"${issue.key}"'])
key = issue()
show "Set entity property: Go", jira.transition("bob", key, "Go")
def skip = new com.atlassian.jira.entity.property.EntityPropertyOptions.Builder().skipPermissionChecks().build()
show "Set entity property: properties", [jira.issueProperties.getProperty(null, jira.issue(key).id, "reviewed", skip).entityProperty.get().value,
        jira.projectProperties.getProperty(null, jira.issue(key).projectId, "lastIssue", skip).entityProperty.get().value,
        jira.userProperties.getProperty(null, jira.user("bob").id, "lastIssue", skip).entityProperty.get().value]
show "Set entity property: a value that is not JSON", jira.transition("bob", key, "Oops")

// Assign issue: to a user, from a field, from a role, to a component lead, by script, to the project's default
// assignee (its lead, unless the project leaves issues unassigned); skip if already assigned.
// The stand-in's permission scheme lets the project's lead and role members be assignees.
["bob", "carol"].each { jira.addToRole(it, "PF", "Developers") }
jira.addToRole("dave", "PF", "Testers")
def reviewer = jira.customField("Reviewer", "userpicker", null)
def backend = jira.projects.create("Backend", null, "carol", 0, jira.project("PF", null, null).id)
def roleId = { jira.projects.getProjectRole(it).id }
flow("Assign", ["User", "Field", "Role", "Component", "Script", "Twice", "Default", "Outsider"].collect { [it, "*", "Doing"] })
def assign = { transition, Map form -> jira.addModule("Assign", transition, "AssignIssueFunction", [assignmentBehavior: "always", throwIfNoMatch: "yes"] + form) }
assign("User", [assignmentType: "specificUser", user: jira.user("bob").key])
assign("Field", [assignmentType: "userFromField", field: reviewer.id])
assign("Role", [assignmentType: "roleMember", role: roleId("Testers")])
assign("Component", [assignmentType: "componentLead", component: backend.id])
assign("Script", [assignmentType: "script", script: '"bob"'])
assign("Twice", [assignmentType: "specificUser", user: jira.user("carol").key])
assign("Twice", [assignmentType: "specificUser", user: jira.user("bob").key, skipIfAlreadyAssigned: "yes"])
assign("Default", [assignmentType: "projectDefault"])
assign("Outsider", [assignmentType: "specificUser", user: jira.user("alice").key])
key = jira.createIssue("alice", [project: "PF", issuetype: "Task", summary: "assign me", Reviewer: "carol"]).key
["User", "Field", "Role", "Component", "Script", "Twice", "Default"].each {
    show "Assign issue: " + it, [jira.transition("alice", key, it), jira.issue(key).assignee?.name]
}
jira.projects.setAssigneeType(jira.project("PF", null, null), 3L)
show "Assign issue: default assignee, the project leaves issues unassigned", jira.transition("alice", key, "Default")
show "Assign issue: not assignable", jira.transition("alice", key, "Outsider")

// Assign to last role member: the last Developer who was the assignee (not the current one); an assignee chosen
// on the transition screen is kept
flow("Last", [["Test", "Open", "Doing"], ["Fix", "Doing", "Open"]])
jira.addModule("Last", "Fix", "AssignToLastRoleMemberFunction", ["jira.projectrole.id": roleId("Developers"), assigneeMode: "default"])
key = jira.createIssue("alice", [project: "PF", issuetype: "Task", summary: "bounce me", assignee: "bob"]).key
["carol", "dave"].each { jira.editIssue("alice", key, [assignee: it]) }
jira.transition("alice", key, "Test")
show "Assign to last role member: Fix", [jira.transition("alice", key, "Fix"), jira.issue(key).assignee?.name]
jira.transition("alice", key, "Test", null, [assignee: "dave"])
show "Assign to last role member: Fix, bob chosen", [jira.transition("alice", key, "Fix", null, [assignee: "bob"]), jira.issue(key).assignee?.name]
jira.addModule("Last", "Test", "AssignToLastRoleMemberFunction", ["jira.projectrole.id": "999"])
show "Assign to last role member: unknown role", jira.transition("alice", key, "Test")

// Return to previous status (after the issue is stored): on a transition that stays in "Waiting", the status
// the issue had before "Waiting", by the transition leading there or by setting the status
jira.workflow("Return", ["Open", "Doing", "Waiting"], [["Start", "Open", "Doing"], ["Ask", "*", "Waiting"], ["To Doing", "Waiting", "Doing"],
        ["To Open", "Waiting", "Open"], ["Resume", "Waiting", "Waiting"], ["Set back", "Waiting", "Waiting"], ["Refresh", "Open", "Open"]])
jira.useWorkflow("PF", "Return")
jira.addModule("Return", "Resume", "ReturnToPreviousStatusFunction", [useTransition: "yes"], true)
jira.addModule("Return", "Set back", "ReturnToPreviousStatusFunction", [useTransition: "no"], true)
jira.addModule("Return", "Refresh", "ReturnToPreviousStatusFunction", [useTransition: "no"], true)
key = issue()
["Start", "Ask"].each { jira.transition("alice", key, it) }
show "Return to previous status: Resume", [jira.transition("alice", key, "Resume"), jira.history(key).findAll { it.field == "status" }*.toString]
key = issue()
jira.transition("alice", key, "Ask")
show "Return to previous status: Set back (the status only; the workflow step stays)", [jira.transition("alice", key, "Set back"), jira.availableTransitions("alice", key)]
show "Return to previous status: no previous status", jira.transition("alice", issue(), "Refresh")

// Email issue: to the reporter, users, a group and addresses, subject and body from templates; the stand-in's
// mail queue keeps the rendered mails
jira.addToGroup("carol", "reviewers")
flow("Email", [["Go", "Open", "Doing"], ["Oops", "Doing", "Open"]])
jira.addModule("Email", "Go", "EmailIssueFunction", [toReporter: "yes", toUsers: "bob", toGroups: "reviewers", toEmailAddresses: 'boss@example.com,${issue.key.toLowerCase()}@example.com',
        subject: '[${issue.key}] ${issue.summary} is in progress', textBody: 'Hello ${recipient.displayName}, ${issue.key} is now ${issue.status.name}.'], true)
jira.addModule("Email", "Oops", "EmailIssueFunction", [toUsers: "nobody", subject: "x", textBody: "y"], true)
key = issue("mail me")
show "Email issue: Go", jira.transition("alice", key, "Go")
jira.mails().each { show "Email issue: mail to " + it.to, it.subject + " | " + it.body.trim() }
show "Email issue: unknown user", jira.transition("alice", key, "Oops")

// Delete issue: the issue is gone afterwards (5 seconds after the transition)
flow("Delete", [["Go", "Open", "Doing"]])
jira.addModule("Delete", "Go", "DeleteIssueFunction", [:])
key = issue()
show "Delete issue: Go", jira.transition("alice", key, "Go")
Thread.sleep(6000)
show "Delete issue: issue afterwards", jira.issue(key)
