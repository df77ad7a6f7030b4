// Post-functions that change the issue itself (J24-J32, J34) through the example host: `jira` is the stand-in Jira
// (jira.standin.Host) with JMWE loaded. Each is added to a transition as Jira's workflow editor does, then run by
// taking that transition.
jira.admin("admin")
jira.user("alice")
jira.user("bob")
jira.rest("admin", "POST", "/prefs/throwExceptions", "ALL") // a post-function's error refuses the transition, with its message
jira.project("PF", "Post-functions", "admin")
def team = jira.customField("Team", "select", ["Red", "Blue"])
def tags = jira.customField("Tags", "multiselect", ["a", "b", "c"])
def count = jira.customField("Count", "float", null)
def steps = ["Open", "Doing", "Done"]
def flow = { name, List<List<String>> transitions -> jira.workflow(name, steps, transitions); jira.useWorkflow("PF", name) }
def issue = { jira.createIssue("alice", [project: "PF", issuetype: "Task", summary: it ?: "An issue"]).key }
def show = { label, value -> println label + ": " + value }

// J24 Set field value: a constant, a template, a script; append to and remove from a multi-value field; "only if not set"
flow("Set", [["Go", "Open", "Doing"], ["Back", "Doing", "Open"]])
jira.addModule("Set", "Go", "SetFieldValueFunction", [field: team.id, valueType: "rawValue", value: "Red"])
jira.addModule("Set", "Go", "SetFieldValueFunction", [field: "description", valueType: "template", value: 'Set on ${issue.key}'])
jira.addModule("Set", "Go", "SetFieldValueFunction", [field: "summary", valueType: "expression", value: 'issue.summary.toUpperCase()'])
jira.addModule("Set", "Go", "SetFieldValueFunction", [field: tags.id, valueType: "rawValue", value: "b", appendValues: "yes"])
jira.addModule("Set", "Back", "SetFieldValueFunction", [field: tags.id, valueType: "rawValue", value: "a", removeValues: "yes"])
jira.addModule("Set", "Back", "SetFieldValueFunction", [field: team.id, valueType: "rawValue", value: "Blue", copyOnlyIfNotSet: "yes"])
def key = jira.createIssue("alice", [project: "PF", issuetype: "Task", summary: "set me", Tags: ["a"]]).key
show "J24 Go", jira.transition("alice", key, "Go")
def i = jira.issue(key)
show "J24 after Go", [i.getCustomFieldValue(team), i.description, i.summary, i.getCustomFieldValue(tags)]
show "J24 Back", jira.transition("alice", key, "Back")
i = jira.issue(key)
show "J24 after Back (Team kept)", [i.getCustomFieldValue(team), i.getCustomFieldValue(tags)]
jira.addModule("Set", "Back", "SetFieldValueFunction", [field: "nosuchfield", valueType: "rawValue", value: "x"])
jira.transition("alice", key, "Go")
show "J24 unknown field", jira.transition("alice", key, "Back")

// J25 Clear field value: several fields at once
flow("Clear", [["Go", "Open", "Doing"]])
jira.addModule("Clear", "Go", "ClearFieldValueFunction", [fields: [team.id, "description"].join(",")])
key = jira.createIssue("alice", [project: "PF", issuetype: "Task", summary: "clear me", description: "text", Team: "Red"]).key
show "J25 Go", jira.transition("alice", key, "Go")
show "J25 after", [jira.issue(key).getCustomFieldValue(team), jira.issue(key).description]

// J26 Copy value from other field (no factory: its args as the workflow's XML holds them): copy, append, old value
flow("Copy", [["Go", "Open", "Doing"]])
jira.addModule("Copy", "Go", "CopyValueFromOtherFieldPostFunction", [:])
jira.moduleArgs("Copy", "Go", "CopyValueFromOtherFieldPostFunction").putAll([sourceField: "summary", destinationField: "description"])
jira.addModule("Copy", "Go", "CopyValueFromOtherFieldPostFunction", [:])
jira.moduleArgs("Copy", "Go", "CopyValueFromOtherFieldPostFunction").putAll([sourceField: "labels", destinationField: "labels", appendValues: "yes", oldValue: "yes"])
key = jira.createIssue("alice", [project: "PF", issuetype: "Task", summary: "copy me", labels: ["old"]]).key
show "J26 Go", jira.transition("alice", key, "Go", null, [summary: "copied", labels: ["new"]])
show "J26 after", [jira.issue(key).description, jira.issue(key).labels*.label]

// J27 Increase field value (no factory): a number field goes up by one
flow("Increase", [["Go", "Open", "Doing"], ["Back", "Doing", "Open"]])
jira.addModule("Increase", "Go", "IncreaseFieldValueFunction", [:])
jira.moduleArgs("Increase", "Go", "IncreaseFieldValueFunction").put("field", count.id)
key = issue()
jira.transition("alice", key, "Go")
jira.transition("alice", key, "Back")
show "J27 Go twice", [jira.transition("alice", key, "Go"), jira.issue(key).getCustomFieldValue(count)]

// J28 Set entity property: on the issue, the project and the user
flow("Property", [["Go", "Open", "Doing"]])
jira.addModule("Property", "Go", "SetEntityPropertyValueFunction", [entity: "issue", propertyName: "reviewed", valueType: "template", value: '{"on":"${issue.key}"}'])
jira.addModule("Property", "Go", "SetEntityPropertyValueFunction", [entity: "project", propertyName: "lastIssue", valueType: "expression", value: '"\\"" + issue.key + "\\""'])
jira.addModule("Property", "Go", "SetEntityPropertyValueFunction", [entity: "user", propertyName: "lastIssue", valueType: "template", value: '"${issue.key}"'])
key = issue()
show "J28 Go", jira.transition("bob", key, "Go")
def skip = new com.atlassian.jira.entity.property.EntityPropertyOptions.Builder().skipPermissionChecks().build()
show "J28 properties", [jira.issueProperties.getProperty(null, jira.issue(key).id, "reviewed", skip).entityProperty.get().value,
        jira.projectProperties.getProperty(null, jira.issue(key).projectId, "lastIssue", skip).entityProperty.get().value,
        jira.userProperties.getProperty(null, jira.user("bob").id, "lastIssue", skip).entityProperty.get().value]

// J32 Delete issue: the issue is gone afterwards (5 seconds after the transition)
flow("Delete", [["Go", "Open", "Doing"]])
jira.addModule("Delete", "Go", "DeleteIssueFunction", [:])
key = issue()
show "J32 Go", jira.transition("alice", key, "Go")
Thread.sleep(6000)
show "J32 issue afterwards", jira.issue(key)
